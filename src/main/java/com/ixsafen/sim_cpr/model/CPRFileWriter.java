/*
 * Writes one CSV log per session into the CPR_DATA folder under the app's files directory. The
 * calls go in order: startWriteFile creates a time-stamped file and writes the header, writeToFile
 * adds one row per sample, writeToFilePercentages adds the summary, and stopWriteFile adds a
 * footer and closes the streams. The outputStream and outputWriter fields are the shared state.
 * Each method acts only while both are set, so calls before start or after stop do nothing, and
 * I/O errors are printed rather than thrown.
 */
package com.ixsafen.sim_cpr.model;

import android.content.Context;

import com.ixsafen.sim_cpr.util.CPRUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CPRFileWriter {

    public static final String DIR_CPR_DATA = "/CPR_DATA/";
    public static final String FILE_NAME = "SimCPR_data_";
    public static final String FILE_TYPE_TXT = ".txt";
    public static final String FILE_TYPE_CSV = ".csv";
    public static final String FILE_TYPE_PDF = ".pdf";
    public static final String FILE_TYPE_JSON = ".json";
    public static final String PDF_FILE_NAME = "SimCPR-certificate";

    public static final String endOfLine = "\r\n";
    public static final String columnSeparator = ",";

    private Context mContext;
    private File mFile;
    private FileOutputStream outputStream;
    private OutputStreamWriter outputWriter;

    public CPRFileWriter(Context context) {
        mContext = context;
    }

    /**
     * Names the file "SimCPR_data_<yyyy-MM-dd>_<HH.mm.ss>.csv" from the current clock, with dots
     * rather than colons in the time. Two starts within the same second produce the same name, and
     * the second truncates the first.
     */
    private File createFile(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String date = sdf.format(new Date());

        SimpleDateFormat stf = new SimpleDateFormat("HH.mm.ss", Locale.ENGLISH);
        String time = stf.format(new Date());

        String fileName = FILE_NAME + date + "_" + time + FILE_TYPE_CSV;
        String directory = context.getFilesDir().getAbsolutePath() + DIR_CPR_DATA;
        File dirs = new File(directory);
        dirs.mkdirs();
        return new File(dirs, fileName);
    }

    public void startWriteFile() {
        // Does nothing while a file is open, so a second start without a stop keeps writing to the
        // first file.
        if (outputStream == null && outputWriter == null) {
            mFile = createFile(mContext);
            try {
                outputStream = new FileOutputStream(mFile);
                outputWriter = new OutputStreamWriter(outputStream);

                // The first line tells spreadsheet programs which separator the columns use. The
                // header then orders the columns as time, depth and tempo.
                outputWriter.append("sep=" + columnSeparator + endOfLine);
                outputWriter.append("Time_stamp" + columnSeparator +
                        "Depth_mm" + columnSeparator +
                        "Tempo_mm" + endOfLine);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeToFile(int frequency, int depth) {
        if (outputStream != null && outputWriter != null) {
            try {
                // Each row is stamped with the wall-clock time of writing, not a time carried by
                // the sample. Depth is written before frequency to match the header, even though
                // the parameters come in the opposite order.
                SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss:SSS", Locale.ENGLISH);
                String time = stf.format(new Date());

                outputWriter.append(time).append(columnSeparator).
                        append(String.format(Locale.ENGLISH, "%d", depth)).append(columnSeparator).
                        append(String.format(Locale.ENGLISH, "%d", frequency)).append(endOfLine);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends a blank line and three depth lines, then another blank line and three tempo lines.
     * "%%" prints a literal percent sign, and each line ends in a space before CRLF, as in "Depth
     * low = 12 % ".
     */
    public void writeToFilePercentages(CPRResult frequency, CPRResult depth) {
        if (outputStream != null && outputWriter != null) {
            try {
                outputWriter.append(endOfLine);
                outputWriter.append(String.format(Locale.ENGLISH, "Depth low = %d %% %s", depth.getLowPercentages(), endOfLine));
                outputWriter.append(String.format(Locale.ENGLISH, "Depth result = %d %% %s", depth.getPassedPercentages(), endOfLine));
                outputWriter.append(String.format(Locale.ENGLISH, "Depth hi = %d %% %s", depth.getHiPercentages(), endOfLine));
                outputWriter.append(endOfLine);
                outputWriter.append(String.format(Locale.ENGLISH, "Tempo low = %d %% %s", frequency.getLowPercentages(), endOfLine));
                outputWriter.append(String.format(Locale.ENGLISH, "Tempo result = %d %% %s", frequency.getPassedPercentages(), endOfLine));
                outputWriter.append(String.format(Locale.ENGLISH, "Tempo hi = %d %% %s", frequency.getHiPercentages(), endOfLine));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing the writer first flushes its buffered characters into the stream. Clearing both
     * fields afterwards lets the next startWriteFile open a new file.
     */
    public void stopWriteFile() {
        if (outputStream != null && outputWriter != null) {
            try {
                outputWriter.append(endOfLine);
                outputWriter.append("Test time").append(columnSeparator).append(CPRUtil.secondsToTimeFormat(60)).append(endOfLine);
                outputWriter.append("Created by").append(columnSeparator).append(CPRUtil.getPhoneName()).append(endOfLine);
                outputWriter.append("App Version").append(columnSeparator).append(CPRUtil.getAppVersion(mContext)).append(endOfLine);

                outputWriter.close();
                outputStream.close();
                outputWriter = null;
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the most recently created file, which is kept after stop; it is null until the first
     * startWriteFile.
     */
    public File getFile() {
        return mFile;
    }
}
