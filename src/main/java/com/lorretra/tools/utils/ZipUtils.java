/*
 * Installs XAPK archives: it opens the zip, parses manifest.json into an XAPKManifest, extracts
 * expansion files to external storage, then installs the APKs. With at most one split it extracts
 * "<package>.apk" into a hidden folder under the data directory and returns that path; with more,
 * each split is extracted to the app's external files folder and written into one PackageInstaller
 * session, whose result is broadcast to MergeSplitApk. extractFile is the shared copy step, and
 * pathInside keeps every computed destination under its base directory.
 */
package com.lorretra.tools.utils;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lorretra.tools.MergeSplitApk;
import com.lorretra.tools.MyApplication;
import com.lorretra.tools.bean.XAPKManifest;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipUtils {

    /**
     * 释放Zip到文件
     */
    public static boolean extractFile(ZipFile zipFile, String path, String dest) {
        // A missing entry returns false before any directory or file is created.
        ZipEntry entry = zipFile.getEntry(path);
        if (entry == null) {
            return false;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean found = false;
        try {
            inputStream = zipFile.getInputStream(entry);
            File apkToInstall = new File(dest);
            File parentFile = apkToInstall.getParentFile();
            // A destination with no parent, such as a bare relative name, is rejected.
            if (parentFile == null) {
                return false;
            }
            //noinspection ResultOfMethodCallIgnored
            parentFile.mkdirs();
            // The mkdirs result is ignored; if the folder cannot be created, opening the stream
            // throws and the method returns false.
            outputStream = new FileOutputStream(apkToInstall);

            // Copies in 16 KiB chunks until read returns -1.
            byte[] buffer = new byte[16384];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            // Set only after the whole entry is copied; any exception leaves it false.
            found = true;
        } catch (Exception e) {

        } finally {
            // Close failures are printed and do not change the result.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return found;
    }

    /**
     * 解压到目标文件夹
     */
    public static boolean extractFileToDir(ZipFile zipfile, String path, String dstdir){
        // The entry path is reused relative to dstdir, e.g. dstdir "/x" and path "a/b.obb" give
        // "/x/a/b.obb", whose parent folders extractFile creates.
        File dirFile = new File(dstdir);
        if(!dirFile.isDirectory() || !dirFile.exists()){
            dirFile.mkdirs();
        }
        File dstfile = new File(dirFile, path);
        return extractFile(zipfile, path, dstfile.getAbsolutePath());
    }

    /**
     * Writes every APK into one full-install session and commits it; commit returns before
     * installation finishes, and the outcome arrives as a one-shot broadcast to MergeSplitApk
     * carrying the action and a packageName extra. On any error the session is abandoned, and it
     * is always closed.
     */
    public static void installSplitApks(List<String> apkpaths, String pkgname){
        PackageInstaller.Session session = null;
        try {
            Application context = MyApplication.getInstance();
            PackageInstaller packageInstaller = MyApplication.getInstance().getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO);
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            for(String apkpath : apkpaths){
                // Each file is written into the session under its own file name, so two paths with
                // the same name would share one session entry.
                addApkFileToInstallSession(new File(apkpath), session);
            }
            Intent intent = new Intent(context, MergeSplitApk.class);
            intent.setAction("android.intent.action.xapk_installer");
            intent.putExtra("packageName", pkgname);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            session.commit(pendingIntent.getIntentSender());
        } catch (Exception e) {
            e.printStackTrace();
            if (session != null) {
                session.abandon();
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private static XAPKManifest parseXAPKManifest(InputStream inputStream, int size){
        byte[] data = new byte[size];
        try {
            // Reads exactly size bytes, the uncompressed size from the zip entry, and then closes
            // the stream.
            new DataInputStream(inputStream).readFully(data);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A non-positive size, a decoding failure or invalid JSON each yield null.
        if(size <= 0){
            return null;
        }

        String jsonstring = null;
        try {
            jsonstring = new String(data, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(jsonstring == null){
            return null;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonstring);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(jsonObject == null){
            return null;
        }

        XAPKManifest xapkManifest = new XAPKManifest();
        // The opt getters give 0 or "" for missing fields, so absent keys never fail the parse.
        xapkManifest.setXapk_version(jsonObject.optInt("xapk_version"));
        xapkManifest.setPackage_name(jsonObject.optString("package_name"));
        xapkManifest.setName(jsonObject.optString("name"));
        xapkManifest.setVersion_code(jsonObject.optString("version_code"));
        xapkManifest.setVersion_name(jsonObject.optString("version_name"));
        xapkManifest.setMin_sdk_version(jsonObject.optString("min_sdk_version"));
        xapkManifest.setTarget_sdk_version(jsonObject.optString("target_sdk_version"));
        xapkManifest.setTotal_size(jsonObject.optInt("total_size"));

        JSONArray permissions = jsonObject.optJSONArray("permissions");
        List<String> _permissions = new ArrayList<>();
        // A missing permissions array gives an empty list; each element is stored as its string
        // form.
        if(permissions != null){
            for(int i=0 ; i < permissions.length(); i++){
                _permissions.add(permissions.optString(i));
            }
        }
        xapkManifest.setPermissions(_permissions);

        List<XAPKManifest.ExpansionsBean> _expansions = new ArrayList<>();
        JSONArray expansions = jsonObject.optJSONArray("expansions");
        if(expansions != null){
            for(int i=0 ; i < expansions.length(); i++){
                XAPKManifest.ExpansionsBean expansion = new XAPKManifest.ExpansionsBean();
                JSONObject expansion_obj = expansions.optJSONObject(i);
                // Expansion and split entries that are not JSON objects are skipped.
                if(expansion_obj != null){
                    expansion.setFile(expansion_obj.optString("file"));
                    expansion.setInstall_location(expansion_obj.optString("install_location"));
                    expansion.setInstall_path(expansion_obj.optString("install_path"));
                    _expansions.add(expansion);
                }
            }
        }
        xapkManifest.setExpansions(_expansions);

        List<XAPKManifest.SplitApk> _split_apks = new ArrayList<>();
        JSONArray split_apks = jsonObject.optJSONArray("split_apks");
        if(split_apks != null){
            for(int i=0 ; i < split_apks.length(); i++){
                XAPKManifest.SplitApk splitApk = new XAPKManifest.SplitApk();
                JSONObject splitApk_obj = split_apks.optJSONObject(i);
                if(splitApk_obj != null){
                    splitApk.setFile(splitApk_obj.optString("file"));
                    splitApk.setId(splitApk_obj.optString("id"));
                    _split_apks.add(splitApk);
                }
            }
        }
        xapkManifest.setSplitApks(_split_apks);

        List<String> _split_configs = new ArrayList<>();
        JSONArray split_configs = jsonObject.optJSONArray("split_configs");
        if(split_configs != null){
            for(int i=0 ; i < split_configs.length(); i++){
                String config = split_configs.optString(i);
                // Empty or missing split config strings are dropped.
                if(!TextUtils.isEmpty(config)) {
                    _split_configs.add(config);
                }
            }
        }
        xapkManifest.setSplitConfigs(_split_configs);
        return xapkManifest;
    }

    private static void addApkFileToInstallSession(File file, PackageInstaller.Session session) throws Exception{
        // The stream is closed in finally even when writing into the session fails.
        FileInputStream in = new FileInputStream(file);
        try {
            addInputStreamToInstallSession(file.getName(), in, session);
        } finally {
            in.close();
        }
    }

    private static String resolveExpansionDstPath(XAPKManifest.ExpansionsBean expansionsBean) {
        String install_location = expansionsBean.getInstall_location();
        String install_path = expansionsBean.getInstall_path();

        // Order: install_path under external storage, else the file name under external storage,
        // else an absolute install_location, else null; e.g. install_path "Android/obb/p/main.obb"
        // gives "<external>/Android/obb/p/main.obb".
        if(!TextUtils.isEmpty(install_path)){
            // If install_path resolves outside external storage, pathInside returns null and no
            // other choice is tried.
            return pathInside(Environment.getExternalStorageDirectory(), install_path);
        }else if(!TextUtils.isEmpty(expansionsBean.getFile())){
            return pathInside(Environment.getExternalStorageDirectory(), expansionsBean.getFile());
        }

        if(!TextUtils.isEmpty(install_location) && install_location.startsWith("/")) {
            return install_location;
        }

        if(!TextUtils.isEmpty(install_path)){
            return pathInside(Environment.getExternalStorageDirectory(), install_path);
        }
        return null;
    }

    /**
     * 目录下文件的路径，越出目录时为 null
     */
    private static String pathInside(File dir, String name) {
        File file = new File(dir, name);
        try {
            // The separator is appended so a sibling such as "/sdcard2" does not match "/sdcard";
            // a name like "../x", or one that resolves to dir itself, yields null. The returned
            // path is absolute but not canonical.
            if (file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 安装脚本
     */
    public static String runInstallXapkObb(String xapkfile){
        String manifestpath = "manifest.json";

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(xapkfile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An archive that cannot be opened gives null.
        if(zipFile == null){
            return null;
        }

        ZipEntry manifestEntry = zipFile.getEntry(manifestpath);
        // Every early return closes the zip first.
        if (manifestEntry == null) {
            closeZipFile(zipFile);
            return null;
        }

        InputStream inputStream = null;
        Long manifestSize = manifestEntry.getSize();
        XAPKManifest xapkManifest = null;

        try {
            inputStream = zipFile.getInputStream(manifestEntry);
            // The stream is closed inside parseXAPKManifest.
            xapkManifest = parseXAPKManifest(inputStream, manifestSize.intValue());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(xapkManifest == null){
            Log.d("zip","parse manifest fail");
            closeZipFile(zipFile);
            return null;
        }
        List<XAPKManifest.ExpansionsBean> expansionsBeans = xapkManifest.getExpansions();
        if(expansionsBeans != null && !expansionsBeans.isEmpty()){
            for(XAPKManifest.ExpansionsBean expansionsBean : expansionsBeans){
                String dstpath = resolveExpansionDstPath(expansionsBean);
                // Expansions without a resolvable destination are skipped, and the extraction
                // result is ignored.
                if(TextUtils.isEmpty(dstpath)){
                    continue;
                }
                extractFile(zipFile, expansionsBean.getFile(), dstpath);
            }
        }

        String package_name = xapkManifest.getPackage_name();
        // 当分段安装包数量大于1时执行会话式安装
        int split_apks_size = xapkManifest.getSplitApks().size();
        // With 0 or 1 splits the archive must hold an entry named "<package>.apk" at its root,
        // e.g. package "a.b" gives entry "a.b.apk" extracted to "<data>/.install/a.b.apk".
        if(split_apks_size <= 1) {
            String hiddenPathFileAbsolutePath = pathInside(new File(Environment.getDataDirectory(), ".install"),
                    package_name + ".apk");
            // Extraction runs only when a destination was resolved.
            boolean flag = hiddenPathFileAbsolutePath != null && extractFile(zipFile, package_name + ".apk", hiddenPathFileAbsolutePath);
            closeZipFile(zipFile);
            if(flag){
                // The APK is made world-readable and writable through a shell chmod, and the
                // source archive is deleted before the path is returned.
                ShellUtils.execArgs("chmod", "666", hiddenPathFileAbsolutePath);
                new File(xapkfile).delete();
                return hiddenPathFileAbsolutePath;
            } else {
                return null;
            }
        } else {
            Iterator<XAPKManifest.SplitApk> splitApkIterator = xapkManifest.getSplitApks().iterator();
            List<String> apkpaths = new ArrayList<>();
            while (splitApkIterator.hasNext()) {
                XAPKManifest.SplitApk next = splitApkIterator.next();
                // Each split goes into the app's external files folder named after the package; a
                // split that fails to extract is dropped, and the install goes on with the rest.
                File externalFilesDir = MyApplication.getInstance().getExternalFilesDir(xapkManifest.getPackage_name());
                String dstfile = pathInside(externalFilesDir, next.getFile());
                boolean extractFlag = dstfile != null && extractFile(zipFile, next.getFile(), dstfile);
                if(extractFlag){
                    apkpaths.add(dstfile);
                }
            }
            closeZipFile(zipFile);

            // The extracted files are deleted once installSplitApks returns, since their bytes
            // were already written into the session.
            if(apkpaths.size() > 0){
                installSplitApks(apkpaths, xapkManifest.getPackage_name());
                for(String path : apkpaths){
                    new File(path).delete();
                }
            }
        }

        return null;
    }

    private static void closeZipFile(ZipFile zipFile) {
        try {
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void addInputStreamToInstallSession(String sym_name, InputStream in, PackageInstaller.Session session) throws IOException {
        // Offset 0 and length -1 open the entry with its size unknown; fsync runs before close so
        // the data is persisted before commit.
        OutputStream out = session.openWrite(sym_name, 0, -1);
        try {
            byte[] buffer = new byte[16384];
            int size;
            while ((size = in.read(buffer)) >= 0) {
                out.write(buffer, 0, size);
            }
            session.fsync(out);
        } finally {
            out.close();
        }
    }
}
