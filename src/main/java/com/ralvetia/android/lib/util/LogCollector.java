/*
 * Gathers device diagnostics into one timestamped zip archive in a caller-chosen directory. run
 * writes five temporary files there: the logcat dump, the app version, the kernel version, the
 * system properties and the process list. It then zips them together with the ANR traces file when
 * that file exists, and deletes each file it zipped. The static helpers run shell commands through
 * getCommandOutput, which merges standard output and standard error into one list of lines.
 * Progress messages go to the verbose log and to the optional Listener.
 */
package com.ralvetia.android.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogCollector {
    /**
     * Maximum number of characters of logcat text kept; collectLog drops the oldest characters
     * beyond this.
     */
    public final static int MAX_LOG_MESSAGE_LENGTH = 100000;
    private final static String TAG = LogCollector.class.getSimpleName();
    private final static String LINE_SEPARATOR = System.getProperty("line.separator");

    private final Context mContext;
    private final File mOutputDir;
    /**
     * May be null, in which case progress is only written to the log.
     */
    private final Listener mListener;

    public interface Listener {
        void onProgress(String... message);
    }

    public LogCollector(Context context, File outputDir, Listener listener) {
        mContext = context;
        mOutputDir = outputDir;
        mListener = listener;
    }

    /**
     * Only the first message is logged, so callers must pass at least one value; the listener
     * receives all of them.
     */
    protected void publishProgress(String... values) {
        Log.v(TAG, values[0]);
        if (mListener != null) {
            mListener.onProgress(values);
        }
    }

    /**
     * Only the first list in params is used, as extra logcat arguments. Returns the zip file; any
     * exception is logged and rethrown unchanged.
     */
    public File run(ArrayList<String>... params) throws Exception {
        try {
            File outputFile, logfile;
            File versionFile;
            File kernelFile;
            File propsFile;
            File psFile;
            File tracesFile;
            File outDir = mOutputDir;
            // mkdirs is tried only when the directory is missing, and its failure aborts the run
            // before anything is written.
            if (!outDir.exists() && !outDir.mkdirs()) {
                throw new Exception(String.format("%s directory cannot be created.", outDir.toString()));
            }
            logfile = new File(outDir, "log");
            versionFile = new File(outDir, "app.version");
            kernelFile = new File(outDir, "kernel.version");
            propsFile = new File(outDir, "system.properties");
            psFile = new File(outDir, "ps.output");
            // Read from a fixed system path; it is added to the archive only if it exists.
            tracesFile = new File("/data/anr/traces.txt");

            publishProgress("Gathering Logs...");
            StringBuilder log = collectLog(params);
            // Text is encoded with the platform default charset here and in the other component
            // files.
            Streams.copyAndClose(new ByteArrayInputStream(log.toString().getBytes()), new FileOutputStream(logfile));

            publishProgress("Getting app version...");
            Streams.copyAndClose(new ByteArrayInputStream(getVersionNumber(mContext).getBytes()),
                    new FileOutputStream(versionFile));

            publishProgress("Getting kernel version...");
            Streams.copyAndClose(new ByteArrayInputStream(getFormattedKernelVersion().getBytes()),
                    new FileOutputStream(kernelFile));

            publishProgress("Gather system properties...");
            StringBuilder propsLog = new StringBuilder();
            HashMap<String, String> props = getSystemProperties();
            // HashMap iteration order, so the property lines come out in no fixed order.
            for (String key : props.keySet()) {
                propsLog.append(key).append("=").append(props.get(key)).append(LINE_SEPARATOR);
            }
            Streams.copyAndClose(new ByteArrayInputStream(propsLog.toString().getBytes()),
                    new FileOutputStream(propsFile));

            publishProgress("Gather running processes...");
            StringBuilder psLog = new StringBuilder();
            ArrayList<String> ps = getPSOutput();
            for (String line : ps) {
                psLog.append(line).append(LINE_SEPARATOR);
            }
            Streams.copyAndClose(new ByteArrayInputStream(psLog.toString().getBytes()),
                    new FileOutputStream(psFile));

            // The name has one-second resolution, so two runs in the same second use the same name
            // and the later FileOutputStream replaces the earlier archive.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss", Locale.US);
            String filename = String.format("%s.zip", sdf.format(new Date()));
            outputFile = new File(outDir, filename);

            ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(outputFile));
            try {
                publishProgress("Make zip file...");
                File[] componentFiles = new File[]{logfile, versionFile, kernelFile, propsFile, psFile,
                        tracesFile};
                for (File file : componentFiles) {
                    // Missing component files are logged as warnings and skipped, so the archive
                    // can hold fewer than six entries.
                    if (file.exists()) {
                        Log.v(TAG, String.format("Add %s to %s", file.getAbsolutePath(), outputFile));
                        InputStream in = new FileInputStream(file);
                        zout.putNextEntry(new ZipEntry(file.getName()));
                        try {
                            Streams.copy(in, zout);
                        } finally {
                            // The input is closed before the delete so the file is no longer open,
                            // and the zip entry is ended even when the copy throws; every file
                            // that was added, the traces file included, is then deleted.
                            in.close();
                            zout.closeEntry();
                            file.delete();
                        }
                    } else {
                        Log.w(TAG, String.format("File %s not found", file.getAbsolutePath()));
                    }
                }
                publishProgress("Zip file complete");
            } finally {
                // Closing writes the zip's central directory, without which the archive cannot be
                // read.
                zout.close();
            }
            return outputFile;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }


    /**
     * Runs "logcat -d", which dumps the current buffer and exits, with the first list of params
     * appended as extra arguments, and joins the output lines with the line separator.
     */
    public static StringBuilder collectLog(ArrayList<String>... params) throws Exception {
        ArrayList<String> arguments;
        StringBuilder log = new StringBuilder();
        ArrayList<String> commandLine = new ArrayList<>();
        commandLine.add("logcat");
        commandLine.add("-d");
        if (params != null && params.length > 0) {
            arguments = params[0];
        } else {
            arguments = null;
        }
        if (arguments != null) {
            commandLine.addAll(arguments);
        }
        // Any stderr lines from logcat end up after its stdout lines.
        ArrayList<String> data = getCommandOutput(commandLine.toArray(new String[commandLine.size()]));
        for (String line : data) {
            log.append(line).append(LINE_SEPARATOR);
        }
        // Example: 150000 characters gives keepOffset 50000, so the first 50000 are deleted and
        // the newest 100000 remain; at or below the cap nothing is removed.
        int keepOffset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
        if (keepOffset > 0) {
            log.delete(0, keepOffset);
        }
        return log;
    }

    /**
     * Returns "?" when the package manager does not know this package.
     */
    public static String getVersionNumber(Context context) {
        String version = "?";
        try {
            PackageInfo packagInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packagInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Reads only the first line of /proc/version and reformats it into three lines: kernel
     * release, then user@host followed by the build number, then the rest as the build date.
     * Returns "Unavailable" when the file can't be read or the line doesn't match.
     */
    public static String getFormattedKernelVersion() {
        String version = "Unavailable";
        try {
            String protoProcVersion = "/proc/version";
            BufferedReader reader = new BufferedReader(new FileReader(protoProcVersion), 256);
            String procVersionStr;
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }
            // Example: "Linux version 3.4.0 (builder@host) (gcc 4.8) #1 PREEMPT <date>" yields
            // "3.4.0", "builder@host #1" and "<date>". Group 2 stops before any dot in the host
            // part.
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" + /* ignore: Linux */
                            "\\w+\\s+" + /* ignore: version */
                            "([^\\s]+)\\s+" + /* group 1: kernel release */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: user@host */
                            "\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+" + /* group 3: build number */
                            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                            "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                Log.e(TAG, "Regex did not match on /proc/version: " + procVersionStr);
            } else if (m.groupCount() < 4) {
                Log.e(TAG, "Regex match on /proc/version only returned " + m.groupCount()
                        + " groups");
            } else {
                version = (new StringBuilder(m.group(1)).append("\n").append(m.group(2)).append(" ")
                        .append(m.group(3)).append("\n").append(m.group(4))).toString();
            }
        } catch (IOException e) {
            Log.e(TAG,
                    "IO Exception when getting kernel version for Device Info screen",
                    e);

            version = "Unavailable";
        }
        return version;
    }

    /**
     * Runs getprop and keeps lines of the form "[key]: [value]" whose key and value are both
     * non-empty, so properties with an empty value are left out. On any exception the stack trace
     * is printed and the entries parsed so far are returned.
     */
    public static HashMap<String, String> getSystemProperties() {
        HashMap<String, String> map = new HashMap<>();
        try {
            String response[] = getCommandOutput(new String[]{"getprop"}).toArray(new String[0]);
            for (String line : response) {
                String[] items = chop(line);
                if (items[0].length() > 0 && items[1].length() > 0) {
                    map.put(items[0], items[1]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * Returns the raw ps lines, or an empty list if the command fails.
     */
    public static ArrayList<String> getPSOutput() {
        ArrayList<String> resultLines = new ArrayList<>();
        try {
            resultLines = getCommandOutput(new String[]{"ps"});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultLines;
    }

    /**
     * Extracts the two bracketed parts of a getprop line. Example: "[a.b]: [c]" gives key "a.b"
     * (from after the first "[" up to "]:") and value "c" (the next bracketed text). Without any
     * "[" both slots stay null, and the value slot stays null when no "[" follows "]:".
     */
    private static String[] chop(String in) {
        String[] result = new String[2];
        int start = in.indexOf("[");
        if (start >= 0) {
            start++;
            int end = in.indexOf("]:", start);
            result[0] = in.substring(start, end);
            end += "]:".length();
            start = in.indexOf("[", end);
            if (start > end) {
                start++;
                end = in.indexOf("]", start);
                result[1] = in.substring(start, end);
            }
        }
        return result;
    }

    /**
     * Starts the process and reads stdout to its end before reading stderr, so the result lists
     * all stdout lines followed by all stderr lines. The exit code is not checked.
     */
    public static ArrayList<String> getCommandOutput(String[] commands) throws Exception {
        ArrayList<String> output = new ArrayList<>();
        ArrayList<String> commandLine = new ArrayList<>();
        for (String cmd : commands) {
            commandLine.add(cmd);
        }
        Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String outputLine;
            while ((outputLine = reader.readLine()) != null) {
                output.add(outputLine);
            }
        } finally {
            reader.close();
        }
        reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
        } finally {
            reader.close();
        }
        return output;
    }

}
