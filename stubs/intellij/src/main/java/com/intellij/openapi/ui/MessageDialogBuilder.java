// Stand-in for the IntelliJ platform class com.intellij.openapi.ui.MessageDialogBuilder.
package com.intellij.openapi.ui;

import com.intellij.standin.ui.HostDialogs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Modal question dialogs.
 */
public abstract class MessageDialogBuilder {
    protected final String myTitle;
    protected final String myMessage;

    private MessageDialogBuilder(@NotNull String title, @NotNull String message) {
        myTitle = title;
        myMessage = message;
    }

    @NotNull
    public static YesNo yesNo(@NotNull String title, @NotNull String message) {
        return new YesNo(title, message);
    }

    @NotNull
    public static YesNoCancel yesNoCancel(@NotNull String title, @NotNull String message) {
        return new YesNoCancel(title, message);
    }

    /**
     * show returns Messages.YES or Messages.NO; closing the dialog answers NO.
     */
    public static final class YesNo extends MessageDialogBuilder {
        private YesNo(@NotNull String title, @NotNull String message) {
            super(title, message);
        }

        public int show() {
            // The button texts are fixed in this stub, unlike IntelliJ, where the builder's
            // yesText and noText replace them.
            int answer = HostDialogs.ask(myTitle, myMessage, null, "Yes", "No");
            return answer == Messages.YES ? Messages.YES : Messages.NO;
        }
    }

    /**
     * show returns Messages.YES, Messages.NO or Messages.CANCEL; closing the dialog answers CANCEL.
     */
    public static final class YesNoCancel extends MessageDialogBuilder {
        private DialogWrapper.DoNotAskOption myDoNotAskOption;

        private YesNoCancel(@NotNull String title, @NotNull String message) {
            super(title, message);
        }

        @NotNull
        public YesNoCancel doNotAsk(@Nullable DialogWrapper.DoNotAskOption doNotAskOption) {
            myDoNotAskOption = doNotAskOption;
            return this;
        }

        public int show() {
            // These three texts are fixed here too, while IntelliJ's YesNoCancel builder also lets
            // cancelText change the third one.
            int answer = HostDialogs.ask(myTitle, myMessage, myDoNotAskOption, "Yes", "No", "Cancel");
            return answer < 0 ? Messages.CANCEL : answer;
        }
    }
}
