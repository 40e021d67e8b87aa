/*
 * Queues message requests and shows them one at a time as dialogs or toasts through TextManager.
 * enqueue stores a code with its extras, and showNext takes the oldest entry only when an Activity
 * is attached, the queue is in the foreground, it is not busy and nothing else is on screen.
 * showCurrent asks the MessageResolver to turn the entry into text and a message type. The button
 * listeners report the answer back to the resolver and wait 4000 ms before the next entry is
 * tried; a toast frees the queue once its duration has passed. saveState and restoreState carry
 * the pending entries and the one on screen through a Bundle.
 */
package app.diag;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayDeque;

import app.params.TextManager;

public class DialogQueue {

    public interface MessageResolver {

        /**
         * Called whenever a dialog should be shown.
         *
         * @param extras with extras to resolve the message content, can be null
         * @param code message code
         * @return Bundle with the message info to be shown, the bundle should contain the following keys and data:
         * 'messageType': 0 for a text only dialog, 1 for a yes/no dialog, 2 for a toast
         * 'messageId': the text id to be localized on TextManager
         * 'messageArgs' (optional): String[] containing formating arguments, can be omitted to not format
         * 'messageDuration' (optional for toasts): duration in milliseconds, up to 1000 gives a short toast, more a long one
         */
        Bundle resolve(Bundle extras, int code);

        /**
         * Called whenever the result of a dialog is known
         * @param yp true if the user clicked the positive button, false otherwise
         * @param extras with extras of the message
         */
        void onResult(boolean yp, Bundle extras);
    }


    /**
     * Pairs a message code (kept in type and passed to resolve as the code) with its extras, and
     * is Parcelable so entries can be written by saveState.
     */
    private static class QueuedMessage implements Parcelable {

        int type;
        Bundle extras;

        public QueuedMessage(int type, Bundle extras) {
            this.type = type;
            this.extras = extras;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            // A presence flag goes before the bundle so null extras survive the round trip; the
            // Parcel constructor reads the flag back in the same order.
            dest.writeInt((extras != null) ? 1 : 0);
            if (extras != null) {
                dest.writeBundle(extras);
            }
        }

        public static final Parcelable.Creator<QueuedMessage> CREATOR =
                new Parcelable.Creator<QueuedMessage>() {

                    public QueuedMessage createFromParcel(Parcel in) {
                        return new QueuedMessage(in);
                    }

                    public QueuedMessage[] newArray(int size) {
                        return new QueuedMessage[size];
                    }
                };

        /* constructor used for parcelable creation */
        public QueuedMessage(Parcel in) {
            // Fields must be read in the order writeToParcel wrote them: the type, then the flag,
            // then the bundle only if the flag is nonzero.
            this.type = in.readInt();
            boolean hasExtras = in.readInt() != 0;
            if (hasExtras) {
                this.extras = in.readBundle(getClass().getClassLoader());
            }
        }
    }

    /**
     * Resets displayState so showNext can pop again, reports true with the shown entry's extras,
     * and delays the next entry by 4000 ms. With no resolver or no current entry nothing is
     * reported or scheduled, and the queue moves on only at the next enqueue or state change.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            displayState = 0;
            if (resolver != null) {
                if (current != null) {
                    resolver.onResult(true, current.extras);
                    current = null;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showNext();
                        }
                    }, 4000);
                }
            }
        }
    };

    /**
     * Also serves as the only button listener for text-only dialogs, so closing a plain message
     * reports false to the resolver.
     */
    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            displayState = 0;
            if (resolver != null) {
                if (current != null) {
                    resolver.onResult(false, current.extras);
                    current = null;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showNext();
                        }
                    }, 4000);
                }
            }
        }
    };

    private Handler handler = new Handler(Looper.getMainLooper());

    private Activity activity = null;
    private boolean paused = false;
    private boolean foreground = false;

    /**
     * 0 means nothing is on screen and 1 means a dialog or toast is showing; showNext pops only
     * while it is 0.
     */
    private int displayState = 0;
    /**
     * Works first in, first out: add appends at the tail and pop takes the head. Its monitor also
     * guards enqueue and showNext.
     */
    private final ArrayDeque queue = new ArrayDeque();
    private QueuedMessage current = null;

    private MessageResolver resolver = null;


    public void enqueue(int code, Bundle extras) {
        synchronized (queue) {
            queue.add(new QueuedMessage(code, extras));
            showNext();
        }
    }

    public boolean canShow() {
        return foreground && activity != null;
    }

    public boolean isPaused() {
        return paused;
    }

    private void showNext() {
        synchronized (queue) {
            // Example: while setBusy(true) is in effect, enqueue only stores the entry;
            // setBusy(false) calls showNext, which then pops and shows it.
            if (canShow() && !isPaused() && (displayState == 0) && (queue.size() > 0)) {
                current = (QueuedMessage) queue.pop();
                showCurrent();
            }
        }
    }

    private void showCurrent() {
        if (current != null && resolver != null) {
            // The stored code goes in as the resolver's code argument; a null result skips the
            // entry and the next one is tried at once.
            Bundle bundle = resolver.resolve(current.extras, current.type);
            if (bundle != null) {
                // Set before the switch, so the queue stays blocked until a listener or the toast
                // timer resets it.
                displayState = 1;

                String args[] = bundle.getStringArray("messageArgs");
                int type = bundle.getInt("messageType", 0);
                switch (type) {
                    case 1:
                        if (args != null) {
                            TextManager.getInstance().showYesNoArgsDialog(bundle.getString("messageId", ""),
                                    positiveListener, negativeListener, activity, args);
                        }
                        else {
                            TextManager.getInstance().showYesNoDialog(bundle.getString("messageId", ""),
                                    positiveListener, negativeListener, activity);
                        }
                        break;

                    case 0:
                        if (args != null) {
                            TextManager.getInstance().showFormattedDialog(bundle.getString("messageId", ""),
                                    negativeListener, activity, args);
                        }
                        else {
                            TextManager.getInstance().showMessageDialog(bundle.getString("messageId", ""),
                                    negativeListener, activity);
                        }
                        break;

                    case 2:
                        // 0 selects a short toast, 1 a long one
                        final int duration = bundle.getInt("messageDuration", 1000) <= 1000 ? 0 : 1;
                        if (args != null) {
                            TextManager.getInstance().showArgsToast(bundle.getString("messageId", ""),
                                    activity, duration, args);
                        }
                        else {
                            TextManager.getInstance().showToast(bundle.getString("messageId", ""),
                                    activity, duration);
                        }
                        // The queue resumes after the raw messageDuration in milliseconds (1000 if
                        // absent), not after the length of the toast.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                displayState = 0;
                                current = null;
                                showNext();
                            }
                        }, bundle.getInt("messageDuration", 1000));
                        break;
                }
            }
            else {
                current = null;
                showNext();
            }
        }
    }

    public void restoreState(Bundle savedState) {
        // savedState must not be null. Saved entries are appended behind any already queued, so
        // their order is kept.
        Parcelable qms[] = savedState.getParcelableArray("messages");
        if (qms != null) {
            for (Parcelable qm : qms) {
                queue.add((QueuedMessage) qm);
            }
        }
        // The entry that was on screen when the state was saved is shown again through showCurrent
        // directly, without the canShow and busy checks made in showNext.
        current = (QueuedMessage) savedState.getParcelable("currentMessage");

        showCurrent();
    }

    public void saveState(Bundle saveState) {
        // The current entry is not in the queue, so it is stored under its own key.
        QueuedMessage qms[] = new QueuedMessage[queue.size()];
        queue.toArray(qms);
        saveState.putParcelableArray("messages", qms);
        saveState.putParcelable("currentMessage", current);
    }


    public void setBridge(Activity activity) {
        // A null Activity makes canShow false, so queued entries wait until one is set again.
        this.activity = activity;
        showNext();
    }

    public void setActive(boolean foreground) {
        // Acts only on a change; coming to the foreground calls showNext so waiting entries
        // appear.
        if (this.foreground != foreground) {
            this.foreground = foreground;
            showNext();
        }
    }

    public void setMessageResolver(MessageResolver resolver) {
        // Does not call showNext, so entries queued earlier appear only after the next enqueue or
        // state change.
        this.resolver = resolver;
    }

    public void setBusy(boolean paused) {
        if (this.paused != paused) {
            this.paused = paused;
            showNext();
        }
    }
}
