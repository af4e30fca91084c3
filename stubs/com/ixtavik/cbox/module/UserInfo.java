// Stand-in for the cast SDK (com.ixtavik.cbox.module), which can't be had: the sender's user.
package com.ixtavik.cbox.module;

public class UserInfo {
    private final String name;

    public UserInfo(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "UserInfo{name=" + name + "}";
    }
}
