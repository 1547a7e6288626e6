/*
 * Holds a dialog's title, body, foot note and two button strings in public fields that the
 * accessors read and write directly; validate requires at least one of title and body to be
 * present.
 */
package com.velledex.common.config.utils;

import com.velledex.common.config.MoboConfigBase;

public class SimpleDialogConfig implements MoboConfigBase {
    public String title;
    public String body;
    public String footNote;
    public String btnText;
    public String btn2Text;

    /**
     * Leaves every field null, so validate throws until a title or a body is set.
     */
    public SimpleDialogConfig() {
    }

    public SimpleDialogConfig(String title, String body, String footNote, String btnText, String btn2Text) {
        this.title = title;
        this.body = body;
        this.footNote = footNote;
        this.btnText = btnText;
        this.btn2Text = btn2Text;
    }

    public String getBody() {
        return body;
    }

    public String getBtn2Text() {
        return btn2Text;
    }

    public String getBtnText() {
        return btnText;
    }

    public String getFootNote() {
        return footNote;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBtn2Text(String btn2Text) {
        this.btn2Text = btn2Text;
    }

    public void setBtnText(String btnText) {
        this.btnText = btnText;
    }

    public void setFootNote(String footNote) {
        this.footNote = footNote;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Checks for null only: a title of "" with a null body passes, and so does any non-null
        // body with a null title.
        if (this.title == null && this.body == null) {
            throw new IllegalArgumentException("Both title and body cannot be null for dialog config");
        }
    }
}
