/*
 * Writes timestamped text lines to rotating log files in the app's external Documents folder,
 * uploads those files to Firebase Storage, and sends hub state events to Firebase Analytics. One
 * eagerly built singleton holds the state. createLogFile picks the folder, prunes older .txt files
 * and creates a file named by epoch seconds, and it sets logDirectory and currentFile only when
 * that succeeds. writeLog appends to currentFile and calls createLogFile again when the file has
 * vanished or has grown past 128 MiB. sendToFirebase and clearFiles act on every entry of
 * logDirectory, so they have nothing to work on until one file has been created.
 */
package com.dorravio.simchanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.internal.zzs;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CDLog {
    // AnonymousAuthenticationでログインする
    // シングルトン

    private static final CDLog instance = new CDLog();
    /**
     * Built when the class is first used, so CDApplication.onCreate must already have run: the
     * instance initializer and createLogFile both call CDApplication.context(). Uploads stop
     * retrying after 3000 ms.
     */
    private CDLog() {
        FirebaseStorage.getInstance().setMaxUploadRetryTimeMillis(3000);
        createLogFile();
    }

    public static CDLog getInstance() {
        return instance;
    }

    // ログファイル
    private File currentFile = null;
    /**
     * Field initializers, these nulls included, run before the constructor body, so the file and
     * folder set by createLogFile in the constructor are not reset here.
     */
    private File pendingFile = null;
    private File logDirectory = null;
    FirebaseAuth firebaseAuth  = FirebaseAuth.getInstance();
    private FirebaseAnalytics mFirebaseAnalytics;

    {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(CDApplication.context());
    }

    public Task signInAnonymously() {
        return firebaseAuth.signInAnonymously();
    }


    /**
     * logDirectory is set only when createLogFile succeeds, so this is null until one file has
     * been created.
     */
    public File[] getLogFiles() {
        return logDirectory == null ? null : logDirectory.listFiles();
    }



    public class CDLogException extends Exception {
        public CDLogException() {
            super();
        }
        public CDLogException(String token) {
            super(token);
        }
    }


    public void log_hubstate_changed(int code, String description) {
        Context context = CDApplication.context();
        SharedPreferences prefs = context.getSharedPreferences("com.dorravio.simchanger.utility.Setting",  Context.MODE_PRIVATE);
        String deltaSerialNumber =   prefs.getString("DeltaSerialNumber", "");

        // Every event parameter is a string; the int code is sent as its decimal text, e.g. 3
        // becomes "3".
        Bundle params = new Bundle();
        params.putString("code", String.valueOf(code));
        params.putString("description", description);
        params.putString("software_revision", "fffff"); // TODO 本物を取ってくる方法
        params.putString("connect_time", "123"); // TODO DELTAへの接続時間 BridgeDeltaManager
        params.putString("relay_time", "123");   // TODO >1でリレー時間を取ってくる
        mFirebaseAnalytics.logEvent("hub_state_code", params);
    }

    /**
     * 直接ログファイルに書き込む
     */
    public void writeLog(String tag, String message) {
        // Without a file from createLogFile, the message reaches logcat only and never gets into
        // the file log.
        if (currentFile == null) {
            // ログ書き込み準備できてない
            Log.d(zzs.TAG, "saveAsFile: \u30ed\u30b0\u30d5\u30a1\u30a4\u30eb \u672a\u521d\u671f\u5316 : " + message);
            return;
        }
        if (!currentFile.exists()) {
            Log.d(zzs.TAG, "saveAsFile: \u30ed\u30b0\u30d5\u30a1\u30a4\u30eb \u672a\u4f5c\u6210 :" + currentFile.getAbsolutePath() + " " + message);
            // createLogFile sets currentFile only on success. Without storage the message goes to
            // logcat only, and the next call tries again.
            if (createLogFile() == null) { // 作成すること自体は最初も今も同じ処理
                return;
            }
        }

        // The size is checked before writing, so a file rolls over only once it is already over
        // 128 * 1024 * 1024 = 134,217,728 bytes. The line that crosses the limit still lands in
        // the old file, and the next line starts the new one.
        if ((128 * 1024 * 1024) < currentFile.length()) {
            Log.d(zzs.TAG, "saveAsFile: \u30b5\u30a4\u30ba\u4e0a\u9650\u306b\u9054\u3057\u305f\u306e\u3067\u3001\u6b21\u306e\u30d5\u30a1\u30a4\u30eb\u3078 " + message);
            // Without storage for a new file, the line still goes to the current one.
            createLogFile();
        }
        FileWriter fw = null;
        try {
            // Append mode. The writer is opened and closed for each line, so no handle is kept
            // between calls and each line is flushed before returning; write errors are only
            // printed.
            fw = new FileWriter(currentFile, true);
            // Each line is the timestamp, a tab, the message and a newline, so a message that
            // contains newlines spans several file lines.
            fw.write(formatTimestamp());
            fw.write("\t");
            fw.write(message);
            fw.write("\n");
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ログファイル一行単位でつける時刻として使う文字列
     */
    private String formatTimestamp() {
        // The pattern has no year and pads milliseconds to three digits, e.g. 9 ms prints as 009.
        // A new formatter is made on each call and uses the default locale and time zone.
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * Returns an empty string when nothing has been saved under DeltaSerialNumber.
     */
    private String getDeltaSerialNumber() {
        Context context = CDApplication.context();

        SharedPreferences pref = context.getSharedPreferences("com.dorravio.simchanger.utility.Setting", Context.MODE_PRIVATE);

        String deltaSerialNum = pref.getString("DeltaSerialNumber", "");

        return deltaSerialNum;
    }

    /**
     * Starts one upload per entry of logDirectory and returns the tasks, which finish
     * asynchronously. The exception is thrown only when no log file has been created yet.
     */
    public List<UploadTask> sendToFirebase() throws CDLogException {
        List<UploadTask> tasks =new ArrayList<>();

        if (logDirectory == null) {
            throw new CDLogException("log directory is null");
        }
        File[] files = logDirectory.listFiles();

        for (File file : files) {
            tasks.add(sendToFirebase(file));
        }

        if (tasks == null) {
            throw new CDLogException("task is null");
        }
        return tasks;
    }
    public UploadTask sendToFirebase(File logFile) {
        StorageReference bucketRoot = FirebaseStorage.getInstance().getReferenceFromUrl("gs://log-bucket.example/");
        Uri file = Uri.fromFile(logFile);


        // The object path is cd1_android_app/, then the saved serial number or "unknown" when it
        // is empty, then the local file name. For example, an empty serial and the file
        // 1500000.txt give cd1_android_app/unknown/1500000.txt.
        final String deltaSerialNum = getDeltaSerialNumber();
        StorageReference path = bucketRoot
                .child("cd1_android_app/"
                        + ("".equals(deltaSerialNum) ? "unknown" :deltaSerialNum)
                        + "/" + file.getLastPathSegment());
        UploadTask uploadTask = path.putFile(file);
        return uploadTask;
    }

    /**
     * ログディレクトリ内のファイルをすべて削除する
     */
    public void clearFiles() {
        // Deletes every entry but leaves currentFile set, so the next writeLog finds the file
        // missing and creates a new one.
        if (logDirectory != null && logDirectory.exists()) {
            File[] files = logDirectory.listFiles();
            for (int index = 0; index < files.length; index ++) {
                files[index].delete();
            }
        }
    }

    /**
     * ログファイルを作成する
     */
    private File createLogFile() {
        Context context = CDApplication.context();
        File folder;
        // API 19 and up use the app-specific Documents folder; older releases build a Documents
        // subfolder under the app's external files root.
        if (Build.VERSION.SDK_INT >= 19) {
            folder = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        } else {
            folder = new File(context.getExternalFilesDir(null), "Documents");
        }

        // A null folder ends this call with null and leaves currentFile and logDirectory
        // unchanged.
        if (folder == null) {
            Log.d(zzs.TAG, "store: \u5916\u90e8\u30b9\u30c8\u30ec\u30fc\u30b8\u30de\u30a6\u30f3\u30c8\u306a\u3057");
            return null;
        }

        Log.v(zzs.TAG, "store: \u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u53d6\u5f97" + folder);
        if ((!folder.exists()) || (!folder.isDirectory())) {
            folder.mkdirs();
            Log.d(zzs.TAG, "store: \u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u4f5c\u6210" + folder);
        }

        // 一定数ファイルが溜まったら、削除
        File[] files = folder.listFiles();
        // Sorted descending by path. Because names are epoch seconds plus .txt, newer files come
        // first as long as all names have the same number of digits.
        Arrays.sort(files, new Comparator() {


            @Override
            public int compare(Object o1, Object o2) {
                return compareReverse((File) o1, (File) o2);
            }

            public int compareReverse(File a, File b) {
                return b.compareTo(a);
            }


        });
        Log.v(zzs.TAG, "store: \u30d5\u30a1\u30a4\u30eb\u6570 " + files.length + " max12");
        // The first 11 entries are kept whatever their type, and only .txt files after them are
        // deleted. The new file is added afterwards, so up to 12 remain.
        for (int index = 0; index < files.length; index ++) {
            Log.v(zzs.TAG, "store:  \u30d5\u30a1\u30a4\u30eb " + files[index].getName() + " max12");
            // With 14 entries, indexes 11 to 13, the three oldest, are deleted if they are .txt
            // files.
            if (index < 11) {
                continue; // 新しい順に11件までは残す (新規ファイルと合わせて12件)
            }

            // ファイルしかも.txt
            if (files[index].isFile()
                    && files[index].getName().endsWith(".txt")) {
                Log.v(zzs.TAG, "store: \u30d5\u30a1\u30a4\u30eb\u304c\u4e00\u5b9a\u6570\u3092\u8d85\u3048\u305f\u306e\u3067\u524a\u9664 " + files[index].getName());
                files[index].delete();
            }
        }
        // Two calls within the same second produce the same name; createNewFile then returns false
        // and the existing file is reused instead of the call failing.
        File file = new File(folder, generateFileName());
        try {
            if (file.createNewFile()) {
                Log.d(zzs.TAG, "store: \u30d5\u30a1\u30a4\u30eb\u4f5c\u6210\u6210\u529f" + file.getAbsolutePath());
            } else {
                Log.d(zzs.TAG, "store: \u30d5\u30a1\u30a4\u30eb\u3059\u3067\u306b\u3042\u308b" + file.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.d(zzs.TAG, "store: \u30d5\u30a1\u30a4\u30eb\u4f5c\u6210\u5931\u6557" + folder);
            e.printStackTrace();
            return null;
        }

        logDirectory = folder;

        currentFile = file;
        return file;
    }

    private static String generateFileName() {
        // Whole seconds since the epoch, e.g. 1500000999 ms gives 1500000.txt.
        return Long.toString(System.currentTimeMillis() / 1000) + ".txt";
    }


}
