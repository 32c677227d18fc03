/*
 * Holds the contents of an xapk package's manifest as a plain bean: top-level package data plus
 * lists of expansion files and split APKs, each entry itself a small nested bean. Most field names
 * are snake_case, matching keys such as package_name and install_path that the install tests write
 * into manifest.json. There are no checks or defaults: a field that is never set stays null or 0,
 * so callers of getExpansions and getSplitApks must handle a null list. Only the package name, the
 * expansions and the split APK list can be read back; the other fields have setters only.
 */
package com.lorretra.tools.bean;

import java.util.List;

/**
 * xapk 包中 manifest.json 的内容
 */
public class XAPKManifest {
    private int xapk_version;
    private String package_name;
    private String name;
    private String version_code;
    private String version_name;
    private String min_sdk_version;
    private String target_sdk_version;
    /**
     * Unlike the version and SDK fields, which are strings, total_size is an int, so it cannot
     * hold a size above 2,147,483,647.
     */
    private int total_size;
    private List<String> permissions;
    private List<ExpansionsBean> expansions;
    private List<SplitApk> splitApks;
    private List<String> splitConfigs;

    public void setXapk_version(int xapk_version) {
        this.xapk_version = xapk_version;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion_code(String version_code) {
        this.version_code = version_code;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public void setMin_sdk_version(String min_sdk_version) {
        this.min_sdk_version = min_sdk_version;
    }

    public void setTarget_sdk_version(String target_sdk_version) {
        this.target_sdk_version = target_sdk_version;
    }

    public void setTotal_size(int total_size) {
        this.total_size = total_size;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public List<ExpansionsBean> getExpansions() {
        return expansions;
    }

    public void setExpansions(List<ExpansionsBean> expansions) {
        this.expansions = expansions;
    }

    public List<SplitApk> getSplitApks() {
        return splitApks;
    }

    public void setSplitApks(List<SplitApk> splitApks) {
        this.splitApks = splitApks;
    }

    public void setSplitConfigs(List<String> splitConfigs) {
        this.splitConfigs = splitConfigs;
    }

    /**
     * One expansion entry, giving the file inside the archive and where it goes; the install test
     * sets location EXTERNAL_STORAGE and uses the same Android/obb relative path as both file and
     * install path.
     */
    public static class ExpansionsBean {
        private String file;
        private String install_location;
        private String install_path;

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getInstall_location() {
            return install_location;
        }

        public void setInstall_location(String install_location) {
            this.install_location = install_location;
        }

        public String getInstall_path() {
            return install_path;
        }

        public void setInstall_path(String install_path) {
            this.install_path = install_path;
        }
    }

    /**
     * One split APK, giving its file name inside the archive and its id, for example base.apk with
     * id base; only the file can be read back.
     */
    public static class SplitApk {
        private String file;
        private String id;

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
