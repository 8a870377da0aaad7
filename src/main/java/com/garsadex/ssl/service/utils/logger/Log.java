package com.garsadex.ssl.service.utils.logger;

import android.content.Context;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app program logger, it can store logs to file and filter them by level. <br>
 * --------- <br>
 * SDK 提供日志输出功能，日志级别分为以下四类，每类日志同时输出到日志文件和android logcat <br>
 * {@link #error}: 用于输出错误信息 <br>
 * {@link #warn} : 用于输出告警信息 <br>
 * {@link #info}: 用于输出需要记录的信息，便于跟踪调试，如初始化，变量设置等信息 <br>
 * {@link #debug}: 用于输出调试信息，默认不输出调试信息 <br>
 * 所有日志输出均输出到日志文件，日志等级由{@link #LEVEL} 变量控制，控制后的日志，在logcat和日志文件都不输出 <br>
 * <br>
 * 编码原则：<br>
 * 1，error日志：用于程序发生错误，影响功能无法继续执行，输出 error 消息 <br>
 * 2，业务流程中，程序异常，可 warn 消息 <br>
 * 3，程序功能代码块起始位置，输出功能 info 起始消息 <br>
 * 4，类初始化代码，输出初始化类名 info 消息 <br>
 * 
 * 
 * **/
public class Log {

    /**
     * DEBUG Level
     **/
    public static final int DEBUG = 1;
    /**
     * INFO Level
     **/
    public static final int INFO  = 2;
    /**
     * WARN Level
     **/
    public static final int WARN  = 3;
    /**
     * ERROR Level
     **/
    public static final int ERROR = 4;

    /**
     * The log level (by default, we print INFO level messages).
     */
    public static int       LEVEL = INFO;

    /**
     * The log file strategy, the log file will roll if it's bigger than 128KB.
     */
    private static final long       LOG_SIZE_LIMIT            = 128 * 1024;   // 128KB
    /**
     * Entries wait in memory until 20 accumulate, or until flush or closeLogFile writes them.
     */
    private static final int        FLUSH_LOG_INTERVAL        = 20;           // flush log after every 20 entries

    /**
     * The current and the rotated log file names.
     * */
    private static final String     LOG_FILE_NAME             = "AndroidClient.log";
    private static final String     OLD_LOG_FILE_NAME         = "AndroidClient.old.log";

    /**
     * Enable/Disable the printing of the file name and line number in logcat.
     */
    private static final boolean    PRINT_FILE_LINE           = true;
    /**
     * Enable/Disable the printing of the thread id of current thread.
     */
    private static final boolean    PRINT_TID                 = true;

    /**
     * The application context used by open the log file. Initialized by init().
     */
    private static Context          mContext;
    /**
     * The date formatter use to print the date/time of each log entry.
     */
    private static SimpleDateFormat mDateFormat;
    /**
     * The log cache defined as StringBuilder to reuse the allocated memory.
     */
    private static StringBuilder    mLogBuffer;
    /**
     * The number of entries cached since the last flush.
     **/
    private static int              mBufferCount;
    /**
     * The file pointer of the file to write.
     */
    private static FileOutputStream mLogFile;
    /**
     * Current log file size. Updated each time we flush the log cache.
     */
    private static long             mLogFileSize;

    /**
     * The TAG used for this module's own messages.
     **/
    private static final String     TAG                       = Log.class.getSimpleName();

    /**
     * Message log level description for output.
     */
    private static final CharSequence LV_ERROR                = "ERROR";
    /**
     * Padded to five characters so the level column lines up with ERROR and DEBUG.
     */
    private static final CharSequence LV_WARN                 = " WARN";
    private static final CharSequence LV_INFO                 = " INFO";
    private static final CharSequence LV_DEBUG                = "DEBUG";

    /**
     * Initialize the log module.<br>
     * -----------------<br>
     * ************************************************[CAUTION!]*******************************<br>
     * ******[SHOULD BE CALLED BEFORE ANY OTHER LOG MODULE CALLS, OR THE MESSAGES WILL BE LOST.]**<br>
     * 
     * @param app
     *            - The application context used for opening log file.
     **/
    public static void init(Context app) throws FileNotFoundException {
        // Only the first call takes effect; later contexts are ignored. Before it, logcat output
        // still happens but file output is dropped. flush and packLogs rely on the fields set
        // here.
        if (mContext == null) {
            mContext = app;
            // init member field variables here.
            mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
            mLogBuffer = new StringBuilder(512);
            mBufferCount = 0;

            // open the log file and reuse the file pointer
            openLogFile(LOG_FILE_NAME);

            // log initialized, record it
            Log.info(TAG, "Log module initialized.");
        }
    }

    /**
     * Close the log file.
     * **/
    public static synchronized void shutdown() {
        // After this, file logging stays off. init cannot reopen the file because mContext remains
        // set.
        closeLogFile();
    }

    /**
     * Output ERROR level message.
     * 
     * @param tag
     *            - The tag identify the module.
     * @param msg
     *            - Descript log message.
     **/
    public static void error(String tag, String msg) {
        // Levels rise DEBUG 1 < INFO 2 < WARN 3 < ERROR 4. A message is dropped when its level is
        // below LEVEL, so with the default INFO, debug calls print nothing.
        if (ERROR < Log.LEVEL)
            return;

        String logMsg = msg;

        if (PRINT_FILE_LINE) {
            Throwable th = new Throwable();
            logMsg = String.format("%s {%s:%d}", logMsg, th.getStackTrace()[1].getFileName(), th
                    .getStackTrace()[1].getLineNumber());

        }

        // append thread id into message
        if (PRINT_TID) {
            logMsg = String.format("[tid=%d] %s", Thread.currentThread().getId(), logMsg);
        }

        // The prefix is applied to both logcat and the file, so file lines show "SFSDK_" tags too.
        tag = "SFSDK_" + tag;
        android.util.Log.e(tag, logMsg);
        writeLog(Log.LV_ERROR, tag, logMsg);
    }

    /**
     * Output ERROR level message with throwable.
     * 
     * @param tag
     *            - The tag identify the module.
     * @param msg
     *            - Descript log message.
     * @param ex
     *            - The throwable inherit log.
     **/
    public static void error(String tag, String msg, Throwable ex) {
        if (ERROR < Log.LEVEL)
            return;

        String logMsg = msg;

        if (PRINT_FILE_LINE) {
            Throwable th = new Throwable();
            logMsg = String.format("%s {%s:%d}", logMsg, th.getStackTrace()[1].getFileName(), th
                    .getStackTrace()[1].getLineNumber());

        }

        // append thread id into message
        if (PRINT_TID) {
            logMsg = String.format("[tid=%d] %s", Thread.currentThread().getId(), logMsg);
        }

        tag = "SFSDK_" + tag;
        android.util.Log.e(tag, logMsg, ex);
        // The file gets only ex.getMessage() after ':', while logcat gets the full trace. ex is
        // dereferenced, so it must not be null.
        writeLog(Log.LV_ERROR, tag, logMsg + ':' + ex.getMessage());
    }

    /**
     * Output WARN level message.
     * 
     * @param tag
     *            - The tag identify the module.
     * @param msg
     *            - Descript log message.
     **/
    public static void warn(String tag, String msg) {
        if (WARN < Log.LEVEL)
            return;

        String logMsg = msg;

        if (PRINT_FILE_LINE) {
            Throwable th = new Throwable();
            logMsg = String.format("%s {%s:%d}", logMsg, th.getStackTrace()[1].getFileName(), th
                    .getStackTrace()[1].getLineNumber());
        }

        // append thread id into message
        if (PRINT_TID) {
            logMsg = String.format("[tid=%d] %s", Thread.currentThread().getId(), logMsg);
        }

        tag = "SFSDK_" + tag;
        android.util.Log.w(tag, logMsg);
        writeLog(Log.LV_WARN, tag, logMsg);
    }

    /**
     * Output WARN level message with throwable.
     * 
     * @param tag
     *            - The tag identify the module.
     * @param msg
     *            - Descript log message.
     * @param ex
     *            - The throwable inherit log.
     **/
    public static void warn(String tag, String msg, Throwable ex) {
        if (Log.WARN < Log.LEVEL)
            return;

        String logMsg = msg;

        if (PRINT_FILE_LINE) {
            Throwable th = new Throwable();
            logMsg = String.format("%s {%s:%d}", logMsg, th.getStackTrace()[1].getFileName(), th
                    .getStackTrace()[1].getLineNumber());
        }

        // append thread id into message
        if (PRINT_TID) {
            logMsg = String.format("[tid=%d] %s", Thread.currentThread().getId(), logMsg);
        }

        tag = "SFSDK_" + tag;
        android.util.Log.w(tag, logMsg, ex);
        writeLog(Log.LV_WARN, tag, logMsg + ':' + ex.getMessage());
    }

    /**
     * Output INFO level message.
     * 
     * @param tag
     *            - The tag identify the module.
     * @param msg
     *            - Descript log message.
     */
    public static void info(String tag, String msg) {
        if (INFO < Log.LEVEL)
            return;

        String logMsg = msg;

        if (PRINT_FILE_LINE) {
            Throwable th = new Throwable();
            logMsg = String.format("%s {%s:%d}", logMsg, th.getStackTrace()[1].getFileName(), th
                    .getStackTrace()[1].getLineNumber());

        }

        // append thread id into message
        if (PRINT_TID) {
            logMsg = String.format("[tid=%d] %s", Thread.currentThread().getId(), logMsg);
        }

        tag = "SFSDK_" + tag;
        android.util.Log.i(tag, logMsg);
        writeLog(Log.LV_INFO, tag, logMsg);
    }

    /**
     * Output INFO level message with throwable.
     * 
     * @param tag
     *            - The tag identify the module.
     * @param msg
     *            - Descript log message.
     * @param ex
     *            - The throwable inherit log.
     **/
    public static void info(String tag, String msg, Throwable ex) {
        if (INFO < LEVEL)
            return;

        String logMsg = msg;

        if (PRINT_FILE_LINE) {
            Throwable th = new Throwable();
            logMsg = String.format("%s {%s:%d}", logMsg, th.getStackTrace()[1].getFileName(), th
                    .getStackTrace()[1].getLineNumber());

        }

        // append thread id into message
        if (PRINT_TID) {
            logMsg = String.format("[tid=%d] %s", Thread.currentThread().getId(), logMsg);
        }

        tag = "SFSDK_" + tag;
        android.util.Log.i(tag, logMsg, ex);
        writeLog(Log.LV_INFO, tag, logMsg + ':' + ex.getMessage());
    }

    /**
     * Output DEBUG level message.
     * 
     * @param tag
     *            - The tag identify the module.
     * @param msg
     *            - Descript log message.
     **/
    public static void debug(String tag, String msg) {
        if (DEBUG < Log.LEVEL)
            return;

        String logMsg = msg;

        if (PRINT_FILE_LINE) {
            Throwable th = new Throwable();
            logMsg = String.format("%s {%s:%d}", logMsg, th.getStackTrace()[1].getFileName(), th
                    .getStackTrace()[1].getLineNumber());

        }

        // append thread id into message
        if (PRINT_TID) {
            logMsg = String.format("[tid=%d] %s", Thread.currentThread().getId(), logMsg);
        }

        tag = "SFSDK_" + tag;
        android.util.Log.d(tag, logMsg);
        writeLog(Log.LV_DEBUG, tag, logMsg);
    }

    /**
     * Output DEBUG level message with throwable.
     * 
     * @param tag
     *            - The tag identify the module.
     * @param msg
     *            - Descript log message.
     * @param ex
     *            - The throwable inherit log.
     **/
    public static void debug(String tag, String msg, Throwable ex) {
        if (DEBUG < Log.LEVEL)
            return;

        String logMsg = msg;

        if (PRINT_FILE_LINE) {
            Throwable th = new Throwable();
            logMsg = String.format("%s {%s:%d}", logMsg, th.getStackTrace()[1].getFileName(), th
                    .getStackTrace()[1].getLineNumber());

        }

        // append thread id into message
        if (PRINT_TID) {
            logMsg = String.format("[tid=%d] %s", Thread.currentThread().getId(), logMsg);
        }

        tag = "SFSDK_" + tag;
        android.util.Log.d(tag, logMsg, ex);
        writeLog(Log.LV_DEBUG, tag, logMsg + ':' + ex.getMessage());
    }

    /**
     * Flush the log cache to file.
     **/
    public static void flush() {
        try {
            // writeLog calls flush while already holding this lock. Java monitors are reentrant,
            // so this does not deadlock.
            synchronized (Log.class) {
                // flush the remaining cached message to file
                if (mLogBuffer.length() > 0) {
                    mLogFile.write(mLogBuffer.toString().getBytes());
                    // This counts chars, not encoded bytes. With multi-byte text the file grows
                    // faster than this count, so rotation happens past 128KB of bytes.
                    mLogFileSize += mLogBuffer.length();
                    mLogBuffer.setLength(0);
                    mBufferCount = 0;
                }

                // flush the actual file
                mLogFile.flush();

                // check if the log file is too big.
                if (mLogFileSize >= LOG_SIZE_LIMIT) {
                    // close the file
                    mLogFile.close();

                    // delete old log file
                    mContext.deleteFile(OLD_LOG_FILE_NAME);
                    // Rotation deletes the old file, renames the current one to the old name, then
                    // reopens. openLogFile re-reads the size, which is 0 for the fresh file. At
                    // most two files exist: about 128KB each plus the last write.
                    File logFile = new File(mContext.getFilesDir(), OLD_LOG_FILE_NAME);
                    mContext.getFileStreamPath(LOG_FILE_NAME).renameTo(logFile);

                    // reopen the log file
                    openLogFile(LOG_FILE_NAME);
                }
            }
        } catch (IOException ex) {
            android.util.Log.w(TAG, "Unable to flush log file!", ex);
        }
    }

    /**
     * Write log string to buffer, and dump it to file if buffer length is greater than
     * FLUSH_LOG_INTERVAL.
     * 
     * @param level
     *            - the log level.
     * @param tag
     *            - The module identify TAG.
     * @param msg
     *            - The message to be output.
     **/
    private static void writeLog(CharSequence level, String tag, String msg) {
        synchronized (Log.class) {
            // Entries are dropped, not buffered, whenever no file is open: before init or after
            // shutdown. Checked under the lock, as shutdown and packLogs close the file under it.
            if (mLogFile == null)
                return;

            // append current time
            String date = mDateFormat.format(new Date());

            // output the log buffer
            mLogBuffer.append(date).append(" [").append(level).append("] [").append(tag).append(
                    "] ").append(msg).append('\n');

            mBufferCount++;

            // if big enough, write to file.
            if (mBufferCount >= FLUSH_LOG_INTERVAL) {
                // write to file
                Log.flush();
            }
        }
    }

    /**
     * Get current logcat buffer of the system.
     **/
    public static String getLogcat() {
        // Only presizes the builder; it grows past 65KB as needed.
        StringBuilder log = new StringBuilder(65 * 1024);   // initial capacity of 65KB
        try {
            // -d dumps the current logcat buffer and exits, so readLine reaches end of stream. The
            // method returns null on IOException and an empty string when there is no output.
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process
                    .getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line);
                log.append('\n');
            }
            reader.close();
            process.destroy();
        } catch (IOException ex) {
            android.util.Log.e(TAG, "Unable to fetch system logcat!", ex);
            return null;
        }

        return log.toString();
    }

    /**
     * Get current device information, including:
     * Android system firmware version.
     * API level, if available.
     * Device Manufacturer 
     * Device Product Model.
     * Device Board/CPU
     *
     **/
    public static String getDeviceInfo() {
        return String
                .format(
                        "Android version: %s(%s), API: %d\nManufacturer:    %s\nModel:           %s\nProduct:         %s\nID:              %s\nBoard/CPU:       %s/%s\n",
                        Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT,
                        Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.ID, Build.BOARD,
                        Build.CPU_ABI);
    }

    /**
     * Pack all available log files, the system logcat output and device information to one
     * ZIP file.
     * <br>----------------------<br>
     * [CAUTION!] This function will not validate or touch the dstPath file and it's caller's
     * responsibility to ensure it's valid and ready.
     * 
     * @param dstPath
     *            - The ZIP file to be created.
     */
    public static void packLogs(File dstPath) throws IOException {
        ZipOutputStream zos = null;
        FileInputStream fis = null;

        try {
            // temperary buffer to hold readed data sections.
            byte buffer[] = new byte[8192];
            // The whole pack runs under the same lock as writeLog and flush, so no entry is
            // written while the file is closed; other writers wait.
            synchronized (Log.class) {
                // must close current log file before pack
                closeLogFile();

                // create the zip file.
                zos = new ZipOutputStream(new BufferedOutputStream(
                        new FileOutputStream(dstPath, false)));

                // pack the default log file
                if (mContext.getFileStreamPath(LOG_FILE_NAME).exists()) {
                    zos.putNextEntry(new ZipEntry(LOG_FILE_NAME));
                    fis = mContext.openFileInput(LOG_FILE_NAME);
                    while (true) {
                        int len = fis.read(buffer);
                        // read returns -1 at end of stream. 0 also ends the loop, which cannot
                        // happen with a non-empty buffer on a blocking stream.
                        if (len <= 0)
                            break;

                        zos.write(buffer, 0, len);
                    }
                    zos.flush();
                    zos.closeEntry();
                    fis.close();
                }

                // pack the rotated old log file
                if (mContext.getFileStreamPath(OLD_LOG_FILE_NAME).exists()) {
                    zos.putNextEntry(new ZipEntry(OLD_LOG_FILE_NAME));
                    fis = mContext.openFileInput(OLD_LOG_FILE_NAME);
                    while (true) {
                        int len = fis.read(buffer);
                        if (len <= 0)
                            break;

                        zos.write(buffer, 0, len);
                    }
                    zos.flush();
                    zos.closeEntry();
                    fis.close();
                }

                // pack current system logcat information
                try {
                    // A failed logcat dump is logged and skipped; the zip is still finished with
                    // the other entries.
                    Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
                    InputStream input = process.getInputStream();

                    zos.putNextEntry(new ZipEntry("logcat.log"));
                    while (true) {
                        int len = input.read(buffer);
                        if (len <= 0)
                            break;

                        zos.write(buffer, 0, len);
                    }
                    input.close();
                    process.destroy();
                    zos.flush();
                    zos.closeEntry();
                } catch (IOException ex) {
                    android.util.Log.e(TAG, "Unable to get system logcat.", ex);
                }

                // pack device information
                String deviceInfo = getDeviceInfo();
                if (deviceInfo != null) {
                    zos.putNextEntry(new ZipEntry("DeviceInfo.log"));
                    zos.write(deviceInfo.getBytes());
                    zos.flush();
                    zos.closeEntry();
                }

                // shutdown zip file
                zos.finish();
                zos.close();
                openLogFile(LOG_FILE_NAME);
            }
        } catch (IOException ex) {
            android.util.Log.e(TAG, "Unable to pack log files!", ex);
            // logging goes on to the file after a failed pack too
            synchronized (Log.class) {
                openLogFile(LOG_FILE_NAME);
            }
            throw ex;
        } finally {
            // Covers the exception path. After a normal finish both streams are already closed
            // here.
            if (zos != null) {
                zos.close();
            }

            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Open log file in append mode.
     **/
    private static void openLogFile(String filename) throws FileNotFoundException {
        // The size is always read from LOG_FILE_NAME, and every caller passes that name.
        // MODE_APPEND keeps existing content, so the size resumes from the file's length.
        mLogFileSize = mContext.getFileStreamPath(LOG_FILE_NAME).length();
        mLogFile = mContext.openFileOutput(filename, Context.MODE_APPEND);
    }

    /**
     * Close log file.
     **/
    private static void closeLogFile() {
        // Closing twice, or before init, only warns.
        if (mLogFile == null) {
            android.util.Log.w(TAG, "Trying to close file pointer null, not initialized?!");
            return;
        }

        try {
            // flush the remaining cached message to file
            if (mLogBuffer.length() > 0) {
                mLogFile.write(mLogBuffer.toString().getBytes());
                mLogFileSize += mLogBuffer.length();
                mLogBuffer.setLength(0);
                mBufferCount = 0;
            }
            // flush and close the actual file
            mLogFile.flush();
            mLogFile.close();
            // Cleared so writeLog drops entries until openLogFile runs again.
            mLogFile = null;
        } catch (IOException ex) {
            android.util.Log.w(TAG, "Unable to close log file!", ex);
        }

        // check if log file is bigger than 128KB, if true, rotate the log file
        if (mLogFileSize >= LOG_SIZE_LIMIT) {
            // delete the old log file to free space for log rotation
            mContext.deleteFile(OLD_LOG_FILE_NAME);
            mContext.getFileStreamPath(LOG_FILE_NAME).renameTo(
                    mContext.getFileStreamPath(OLD_LOG_FILE_NAME));
        }
    }

    public static void SCOV() {
    };
}
