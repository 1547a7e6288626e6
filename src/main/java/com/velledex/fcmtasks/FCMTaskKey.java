/*
 * Names the task keys, each carrying the string returned by getKey; every key string equals its
 * constant name except UPDATE_YML, whose key is UPDATE_YAML.
 */
package com.velledex.fcmtasks;

public enum FCMTaskKey {
    IS_TRANSACTIONAL            ("IS_TRANSACTIONAL"),
    TASK_LIST                   ("TASK_LIST"),
    DISPLAY_INTERSTITIAL_UI     ("DISPLAY_INTERSTITIAL_UI"),
    SEND_PR                     ("SEND_PR"),
    UPDATE_YML                  ("UPDATE_YAML"),
    DISPLAY_NOTIFICATION        ("DISPLAY_NOTIFICATION"),


    ;
    private String key;
    FCMTaskKey(String key){
        this.key=key;
    }

    public String getKey(){
        return this.key;
    }

}
