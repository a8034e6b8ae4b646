/*
 * A plain holder for the root path value, read and set through one getter and one setter.
 */
package com.brabetor.plugins.fileDown.bean;

public class Setting {
    private String root_path;

    public String getRoot_path() {
        return root_path;
    }

    public void setRoot_path(String root_path) {
        this.root_path = root_path;
    }
}
