/*
 * Runs one conversation screen for a single number: it lists that number's stored messages, lets
 * the user type text or add a photo, video or location, and sends them. Each send first saves an
 * outgoing row, then calls the server through getComm(); callbacks write the server id and a
 * success or failure state back to that row by its URI. Rate data from the intent, the cache or
 * the server decides between push messaging and SMS, the character limit and the price shown.
 * Attachment state lives in fields that onSaveInstanceState stores and onCreateView restores, and
 * file attachments pass through prepareUpload before the send.
 */
package com.tornetia.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.tornetia.Analytics;
import com.tornetia.CommCallback;
import com.tornetia.Data;
import com.tornetia.R;
import com.tornetia.Rate;
import com.tornetia.activities.ChatActivity;
import com.tornetia.activities.RecordVideoActivity;
import com.tornetia.adapters.ChatAdapter;
import com.tornetia.caching.CachingManager;
import com.tornetia.db.Message;
import com.tornetia.db.MessageObserver;
import com.tornetia.listeners.AsyncTaskListener;
import com.tornetia.util.ActivityStack;
import com.tornetia.util.AttachmentUtil;
import com.tornetia.util.BitmapUtil;
import com.tornetia.util.FileUploader;
import com.tornetia.util.FileUtil;
import com.tornetia.util.LocationUtil;
import com.tornetia.util.Log;
import com.tornetia.util.OwnProfile;
import com.tornetia.util.RateManager;
import com.tornetia.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends BaseFragment implements View.OnClickListener,
        MessageObserver {

    private static final String TAG = "Chat";

    /**
     * Shows the characters left. When sending is not possible it shows the raw character count
     * instead.
     */
    private TextView smsInfoCount;
    /**
     * Shows the price text, or the free label when push messaging is available.
     */
    private TextView smsInfoRate;
    private EditText smsMessageText;
    /**
     * The conversation's number without a leading "+". It is the key for the message query, the
     * notification id and the rate cache.
     */
    private String chatAddress;
    private ChatAdapter adapter;
    /**
     * Number of SMS parts the destination allows. Zero together with no push means nothing can be
     * sent (see canSendMessage).
     */
    private int smsMaxMessages = 0;
    /**
     * Per-message rate. doSendMessage compares it, multiplied by 100, against the account credits.
     */
    private double smsRate = 0;
    private NotificationManager mNotificationManager;
    /**
     * True when the destination takes push messages. It switches the limit to 300 characters, the
     * price to free and the send path to querySendMsg.
     */
    private boolean pushMsgAvailable = false;
    /**
     * Starts at -1 so the first unforced count check always runs, even for an empty box.
     */
    private int prevSmsCharCount = -1;
    String[] mOwnPhotoProjection = new String[] { Contacts._ID,
            Contacts.DISPLAY_NAME_PRIMARY, Contacts.LOOKUP_KEY,
            Contacts.PHOTO_THUMBNAIL_URI };
    private RelativeLayout composeArea;
    private RelativeLayout infoArea;
    private ImageView mAttachment;
    private ImageView mSendButton;
    private RelativeLayout mAttachmentLayout;
    private ImageView mCancelAttachment;
    private Activity mActivity;
    /**
     * The destination from the intent after the "+" is stripped. onNewIntent uses it as a rate
     * cache key.
     */
    private String dest;
    /**
     * Tracks whether the soft keyboard is judged open, so the list scrolls only once each time it
     * opens.
     */
    private boolean isKeyboardOpened = false;
    private FileUploader mFileUploader;

    /**
     * Activity results and permission results are matched in separate callbacks. So a code may
     * repeat a permission code: 1 with CALL_PERMS_REQUEST_CODE, and 4 and 5 with the location and
     * storage codes.
     */
    private static final int FILE_SELECT_PHOTO_CODE = 1;
    private static final int CALL_PERMS_REQUEST_CODE = 1;
    private static final int PHOTO_PERM_REQUEST_CODE = 2;
    private static final int VIDEO_PERM_REQUEST_CODE = 3;
    private static final int LOCATION_PERM_REQUEST_CODE = 4;
    private static final int STORAGE_PERM_REQUEST_CODE = 5;
    private static final int REQUEST_VIDEO_CAPTURE = 4;
    private static final int REQUEST_PHOTO_CAPTURE = 5;
    private static final String EXTRA_ATTACHMENT_PATH = "attachment_path";
    private static final String EXTRA_ATTACHMENT_LOCATION = "attachment_location";
    private static final String EXTRA_ATTACHMENT_DIALOG = "attachment_dialog";
    private static final String EXTRA_ATTACHMENT_DIALOG_WIDTH = "attachment_dialog_width";

    /**
     * Local path of the pending photo or video. It is cleared when the preview fails, when a send
     * takes it, and by resetAttachments.
     */
    private String mAttachmentPath;
    private PopupWindow mAttachmentPopUp;
    private LocationUtil mLocationUtil;
    /**
     * Static, so the chosen capture file name outlives this instance until onActivityResult reads
     * it and clears it.
     */
    private static String imageFileName = "";
    /**
     * True from shareLocation until resetAttachments. It is saved so a recreated fragment runs the
     * location share again.
     */
    private boolean isLocationReady;
    private boolean isAttachmentDialogOpen;
    /**
     * Last measured popup width, taken when the popup is dismissed. Zero means it has not been
     * measured yet, and showAttachmentPopup then estimates it.
     */
    private int mAttachmentDialogWidth;
    /**
     * Set when a send is blocked for caller id verification. onResume then polls the server once
     * and clears the flag.
     */
    private boolean verificationHasBeenRequested;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        mActivity = getActivity();
        smsInfoCount = (TextView) view.findViewById(R.id.sms_info_count);
        smsInfoRate = (TextView) view.findViewById(R.id.sms_info_rate);
        composeArea = (RelativeLayout) view.findViewById(R.id.compose_area);
        infoArea = (RelativeLayout) view.findViewById(R.id.info_area);
        mAttachment = (ImageView) view.findViewById(R.id.attachment);
        mAttachmentLayout = (RelativeLayout) view.findViewById(R.id.attachment_layout);
        // Forwards to checkSmsCharCount without force, so the work is skipped when the length has
        // not changed.
        smsInfoUpdater = new Runnable() {
            public void run() {
                checkSmsCharCount(false);
            }
        };
        smsMessageText = (EditText) view.findViewById(R.id.pm_text);
        smsMessageText.requestFocus();
        // Focus is put on the box, but the keyboard stays hidden until the user taps it.
        hideVirtualKeyboard();
        smsMessageText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter triggers a send and is consumed, so it never reaches the text field.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    doSendMessage();
                    return true;
                }
                return false;
            }
        });

        smsMessageText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
                smsInfoUpdater.run();
            }
        });

        // The Done action only hides the keyboard. Sending happens through Enter or the send
        // button.
        smsMessageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideVirtualKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        mSendButton = (ImageView) view.findViewById(R.id.pm_send);
        mSendButton.setOnClickListener(this);
        mCancelAttachment = (ImageView) view.findViewById(R.id.remove_attachment);
        mCancelAttachment.setOnClickListener(this);
        mNotificationManager = (NotificationManager) getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent intent = getActivity().getIntent();

        // chatAddress holds the number without a leading "+". dial and the title add it back.
        // It is set before a pending location share is re-run below, which sends to it.
        dest = intent.getStringExtra("com.tornetia.IntentDest");
        if (dest.startsWith("+"))
            dest = dest.substring(1);
        chatAddress = dest;

        // Restores the state written by onSaveInstanceState. The path brings back the preview, the
        // dialog flag lets onCreateOptionsMenu reopen the popup, and the location flag starts the
        // share again.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString(EXTRA_ATTACHMENT_PATH) != null) {
                mAttachmentPath = savedInstanceState
                        .getString(EXTRA_ATTACHMENT_PATH);
                showAttachedBitmap();
            }
            isAttachmentDialogOpen = savedInstanceState
                    .getBoolean(EXTRA_ATTACHMENT_DIALOG);
            mAttachmentDialogWidth = savedInstanceState
                    .getInt(EXTRA_ATTACHMENT_DIALOG_WIDTH);
            if (savedInstanceState.getBoolean(EXTRA_ATTACHMENT_LOCATION)) {
                tryShareLocation();
            }
        }

        // Removes this conversation's notification, which is keyed by the hash of the number.
        // scrollToNewestItem cancels the same id.
        mNotificationManager.cancel(chatAddress.hashCode());

        ListView messagesList = (ListView) view
                .findViewById(R.id.profile_messages_list);

        // Oldest messages come first, so the newest row is always the last list position that
        // scrollToNewestItem scrolls to.
        Cursor c = getActivity().getContentResolver().query(Message.Messages.CONTENT_URI,
                null, "other=?", new String[] { chatAddress },
                "created ASC");

        messagesList.setDividerHeight(0);
        // The adapter owns the cursor. Rows added by saveMessageToDb appear through the adapter.
        adapter = new ChatAdapter(getActivity(), c, true, app.getData());

        // Set own profile photo
        Bitmap ownProfileBitmap = BitmapUtil
                .getRoundedCornerBitmap(BitmapUtil.loadBitmapFromFileSystem(
                        OwnProfile.getOwnPhotoPath(getActivity(), false), false),
                        50);
        adapter.setOwnBitmap(ownProfileBitmap);
        // Set dest profile photo
        Bitmap destBitmap = BitmapUtil.getRoundedCornerBitmap(
                BitmapUtil
                        .loadBitmapFromFileSystem(
                                FileUtil.getUserPhotoPathFromURI(
                                        mActivity,
                                        Uri.parse(app.getContactsHelper()
                                                .getContactPhotoUriForDest(mActivity,
                                                        dest, false))), false), 50);
        adapter.setDestBitmap(destBitmap);

        messagesList.setAdapter(adapter);

        // Registers for new message callbacks (onNewMessage). onDestroy removes the registration.
        app.getData().setMessageObserver(this);
        setHasOptionsMenu(true);

        // Installs the layout listener that scrolls to the newest message when the keyboard opens.
        setKeyboardListenerToRootView();

        // request storage permission; the list is refreshed once it is granted
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERM_REQUEST_CODE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Data data = helper.getApp().getData();
        String title;

        // For this one fixed number the compose and info areas are hidden, so nothing can be sent,
        // and a fixed title is used.
        if (!chatAddress.equals("15550100100")) {
            title = data.findDisplayNameForDest(chatAddress);
        } else {
            composeArea.setVisibility(View.GONE);
            infoArea.setVisibility(View.GONE);
            title = "Tornetia";
        }
        String number = "+" + chatAddress;
        // With no display name found, the title falls back to the number with "+", for example
        // "+15551234".
        if (title == null || title.length() == 0)
            title = number;
        helper.updateActivityTitle(title);
    }

    private void hideVirtualKeyboard() {
        InputMethodManager m = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(smsMessageText.getWindowToken(), 0);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Runs onNewIntent on every start, so rates are read again from the intent, the cache or the
     * server each time the screen becomes visible.
     */
    public void onStart() {
        super.onStart();

        onNewIntent(getActivity().getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

        // Verification was started from doSendMessage. Polling on return picks up its result. The
        // message itself is not resent.
        if (verificationHasBeenRequested) {
            verificationHasBeenRequested = false;
            helper.pollServer();
        }
    }

    @Override
    public void onPause() {
        hideVirtualKeyboard();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops new message callbacks to this fragment and closes any open popup before the
        // fragment is destroyed.
        app.getData().removeMessageObserver(this);
        closeChooseAttachmentPopUp();
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.pm_send:
            doSendMessage();
            break;
        // Each capture or pick option closes the popup and clears the current attachment. The new
        // path arrives later in onActivityResult.
        case R.id.choose_photo_layout:
            closeChooseAttachmentPopUp();
            showImageChooser();
            resetAttachments();
            break;
        case R.id.remove_attachment:
            resetAttachments();
            break;
        case R.id.take_photo_layout:
            closeChooseAttachmentPopUp();
            tryStartPhotoCapture();
            resetAttachments();
            break;
        case R.id.take_video_layout:
            closeChooseAttachmentPopUp();
            tryTakeVideo();
            resetAttachments();
            break;
        // Location does not reset here, because shareLocation clears attachments itself.
        case R.id.share_location_layout:
            closeChooseAttachmentPopUp();
            tryShareLocation();
            break;
        }

    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // delete thread
        menu.add(0, MENU_DELETE_SMS, 0,
                R.string.chat_delete_thread)
                .setIcon(android.R.drawable.ic_menu_delete);
        super.onCreateOptionsMenu(menu, inflater);
        // Reopens the attachment popup after recreation when the saved flag says it was open. It
        // is anchored on the dammy view.
        if (isAttachmentDialogOpen && getView() != null) {
            showAttachmentPopUpWindow(getView().findViewById(R.id.dammy));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_DELETE_SMS: // delete thread
            showDialog();
            break;
        case MENU_CHAT_CALL: // call
            tryDial();
            break;
        case MENU_CHAT_UPLOAD: // attach
            showAttachmentPopUpWindow(getView().findViewById(R.id.dammy));
            break;
        }

        // The superclass gets every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dials at once when no permission is missing. Otherwise dialing waits for
     * onRequestPermissionsResult, and only if every requested permission is granted.
     */
    public void tryDial() {
        List<String> permsToGrant = getRevokedPermsForCall();
        if (!permsToGrant.isEmpty()) {
            requestPermissions(
                    permsToGrant.toArray(new String[permsToGrant
                            .size()]), CALL_PERMS_REQUEST_CODE);
        }
        if (permsToGrant.isEmpty()) {
            dial();
        }
    }

    private void dial() {
        dialer.dial("+" + chatAddress);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // An empty result array, as on a cancelled request, counts as denied, because the flag
        // starts from grantResults.length > 0.
        boolean allPermissionsGranted = false;
        switch (requestCode) {
        case CALL_PERMS_REQUEST_CODE:
            allPermissionsGranted = grantResults.length > 0;
            for (int permissionResult : grantResults) {
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                dial();
            }
            break;
        // Photo, location and storage ask for one permission each, so only the first result is
        // checked.
        case PHOTO_PERM_REQUEST_CODE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhotoCapture();
            }
            break;
        case VIDEO_PERM_REQUEST_CODE:
            allPermissionsGranted = grantResults.length > 0;
            for (int permissionResult : grantResults) {
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                takeVideo();
            }
            break;
        case LOCATION_PERM_REQUEST_CODE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareLocation();
            }
            break;
        case STORAGE_PERM_REQUEST_CODE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted();
            }
            break;
        }
    }

    /**
     * Enforces the length limit and updates the counter and price labels. Force is used after rate
     * data changes, when the same length may need new labels.
     */
    private void checkSmsCharCount(boolean force) {
        if (smsMessageText == null)
            return;
        int smsChars = smsMessageText.getText().length();
        if (!canSendMessage()) {
            smsInfoRate.setText("");
            smsInfoCount.setText(String.valueOf(smsChars));
            return;
        }

        if (prevSmsCharCount == smsChars && !force)
            return;

        // If sending is possible only through push, the limit is 300. If smsMaxMessages is 0 and
        // push is off, the method has already returned.
        int maxLength = 0;

        if (smsMaxMessages > 0) {
            if (smsMaxMessages > 1) {
                // The first part holds 160 characters and each extra part 153. With 3 parts the
                // limit is 160 + 2 * 153 = 466.
                maxLength = 160 + (smsMaxMessages - 1) * 153;
            } else {
                maxLength = 160;
            }
        }
        if (pushMsgAvailable) {
            maxLength = 300;
        }

        // if there is too much text cut down to the max
        if (smsChars > maxLength) {

            CharSequence cutText = smsMessageText.getText().subSequence(0,
                    maxLength);

            smsMessageText.setText(cutText);
            smsMessageText.setSelection(maxLength);
            smsChars = maxLength;
        }
        prevSmsCharCount = smsChars;
        if (pushMsgAvailable) {
            smsInfoCount.setText(String.valueOf(maxLength - smsChars));
            smsInfoRate.setText(R.string.price_free);
            smsRate = 0;
            smsInfoRate.setTextColor(getResources().getColor(R.color.accent));
        } else {
            smsInfoRate.setTextColor(getResources().getColor(
                    android.R.color.darker_gray));
            int msgCount = 1;
            String priceString;
            String numMsgsString = "";
            // For example 200 characters gives (200 - 161) / 153 + 2 = 2 parts, and 314 gives 3.
            // At 160 or fewer characters, one part is shown.
            if (smsChars > 160 && smsChars < maxLength) {
                // Calculate number of messages
                msgCount = (smsChars - 160 - 1) / 153 + 2;

            } else if (smsChars == maxLength) {
                msgCount = smsMaxMessages;
            }
            // Characters left in the current part count. For 200 characters in 2 parts this is 313
            // - 200 = 113.
            int remainingChars = (160 + ((msgCount - 1) * 153)) - smsChars;

            smsInfoCount.setText(String.valueOf(remainingChars));
            priceString = formatPrice(smsRate);
            if (msgCount > 1) {
                numMsgsString = msgCount + " msgs at ";
            }
            smsInfoRate.setText(numMsgsString + priceString);
        }
    }

    /**
     * Outgoing rows are always created on the push channel, whichever send path is used later.
     */
    private Message getMessage(String theText, String attachmentPath) {
        return Message.createOutgoingMessage(Message.CHANNEL_TORNETIA_PUSH,
                chatAddress, theText, attachmentPath);
    }

    private void doSendMessage() {
        // check if there are enough credits to send
        if (smsRate * 100 > getPrefs().getAccountCredits()) {
            dialer.showNoCreditsDialog();
            return;
        }
        final String text = smsMessageText.getText().toString().trim();
        // Text is trimmed, so a message of only spaces with no attachment is ignored.
        if (text.length() <= 0 && mAttachmentPath == null) {
            return;
        }

        // Without a verified caller id nothing is saved or sent. The flag lets onResume poll once
        // the verification screen returns.
        if (!app.getData().hasVerifiedCallerId()) {
            helper.startCallerIdVerificationForThisMobile(VERIFY_REASON_MESSAGING);
            verificationHasBeenRequested = true;
            return;
        }
        if (!canSendMessage()) {
            helper.showStatus(R.string.chat_invalid_destination);
            return;
        }
        Analytics.logEvent(pushMsgAvailable ? "send_msg"
                : "send_sms");
        helper.showStatus(getResources().getString(
                R.string.chat_status_sending_message));

        // save the message in the database

        final Message message = getMessage(text, mAttachmentPath);
        // The row is saved before any network call. The callbacks below find and update it by this
        // URI.
        final Uri msgUri = helper.getApp().getData().saveMessageToDb(message);
        mAttachment.setImageBitmap(null);
        mAttachmentLayout.setVisibility(View.GONE);

        checkSmsCharCount(false);

        // The delay gives the list time to pick up the new row before scrolling.
        smsMessageText.postDelayed(new Runnable() {
            public void run() {
                scrollToNewestItem();
            }
        }, 500);

        CommCallback cb = new CommCallback() {
            public Activity getUiThreadRunner() {
                return getActivity();
            }

            public void onCommFailure(String msg, String err) {

                // A transport failure marks the row failed with id 0.
                updateMessageIdAndState(msgUri, 0, Message.STATE_FAILURE);
            }

            public void onCommResponse(String msg, JSONObject obj) {
                // Only a positive "id" in the response counts as success. A missing or zero id
                // also marks the row failed.
                int msgId = obj.optInt("id", 0);

                if (msgId > 0) {
                    updateMessageIdAndState(msgUri, msgId, Message.STATE_SUCCESS);
                } else {
                    updateMessageIdAndState(msgUri, 0, Message.STATE_FAILURE);
                }
            }
        };
        String fromStr = getPrefs().getMyNumber();
        OutgoingMessage outMsg = new OutgoingMessage();
        outMsg.body = text;
        outMsg.from = fromStr;
        outMsg.dest = chatAddress;
        outMsg.cb = cb;
        outMsg.attachmentPath = mAttachmentPath;
        // Cleared here so the next message does not reuse the attachment. outMsg keeps its own
        // copy of the path.
        mAttachmentPath = null;

        // Push or SMS decides the call. An attachment in either case goes through prepareUpload,
        // where isMsg picks the matching send.
        if (pushMsgAvailable) {
            if (outMsg.attachmentPath == null) {
                getComm().querySendMsg(outMsg);
            } else {
                outMsg.type = Message.TYPE_ATTACHMENT;
                prepareUpload(outMsg, msgUri, true);
            }
        } else {
            if (outMsg.attachmentPath == null) {
                getComm().querySendSMS(outMsg);
            } else {
                outMsg.type = Message.TYPE_ATTACHMENT;
                prepareUpload(outMsg, msgUri, false);
            }
        }
        // Clearing the box runs the text watcher, which updates the counter for an empty box.
        smsMessageText.setText("");
    }

    private void sendLocation() {
        // Returns null when LocationUtil has no fix yet. In that case nothing is saved, and
        // isLocationReady stays true.
        JSONObject json = getLocationAsJson();
        if (json == null) {
            return;
        }

        // save the message in the database
        Message message = Message.createLocationMessage(
                Message.CHANNEL_TORNETIA_PUSH, chatAddress, null, json);
        final Uri msgUri = helper.getApp().getData().saveMessageToDb(message);
        // Clears isLocationReady, so a saved state after a successful share does not send the
        // location again.
        resetAttachments();

        smsMessageText.postDelayed(new Runnable() {
            public void run() {
                scrollToNewestItem();
            }
        }, 500);

        CommCallback cb = new CommCallback() {
            public Activity getUiThreadRunner() {
                return getActivity();
            }

            public void onCommFailure(String msg, String err) {
                updateMessageIdAndState(msgUri, 0, Message.STATE_FAILURE);
            }

            public void onCommResponse(String msg, JSONObject obj) {
                int msgId = obj.optInt("id", 0);

                if (msgId > 0) {
                    updateMessageIdAndState(msgUri, msgId, Message.STATE_SUCCESS);
                } else {
                    updateMessageIdAndState(msgUri, 0, Message.STATE_FAILURE);
                }
            }
        };
        String fromStr = getPrefs().getMyNumber();

        // Same channel choice as doSendMessage, but location has its own push and SMS calls and no
        // upload step.
        if (pushMsgAvailable) {
            getComm().querySendLocation(fromStr, chatAddress, null, json, cb);
        } else {
            getComm().querySendLocationSMS(fromStr, chatAddress, null, json, cb);
        }
    }

    /**
     * Holds everything a send call needs. prepareUpload fills type and the upload keys before the
     * message is sent.
     */
    public class OutgoingMessage {
        public String dest;
        public String from;
        public String body;
        public CommCallback cb;
        public int type;
        String attachmentPath;
        /**
         * Keys from the prepare-attach response. They travel with the message and are also written
         * to its row.
         */
        public JSONObject keys;
    }

    private Runnable smsInfoUpdater;

    /**
     * Loads rate data in three steps: intent extras, then the cache, then the server. The cache
     * lookup on dest sets only the call rate.
     */
    public void onNewIntent(Intent intent) {
        // Check the cache first
        Rate rate = CachingManager.getRates().get(dest);
        if (rate != null) {
            mRates = RateManager.getJsonFromRate(rate);
            if (mRates != null)
                dialer.setCallRate(RateManager.getRateByType(rate, app) * 100);
        }

        // Intent extras override whatever the cache lookup above set, and default to zero when
        // absent.
        smsRate = intent.getDoubleExtra("com.tornetia.IntentChatRate", 0);
        smsMaxMessages = intent.getIntExtra("com.tornetia.IntentChatMaxMsgs", 0);
        pushMsgAvailable = intent.getBooleanExtra(
                "com.tornetia.IntentChatPushAvailable", false);
        // If we don't have rate info, fetch it from the server
        if (smsRate == 0 && smsMaxMessages == 0) {
            // Look in the cache first
            Rate cachedRate = CachingManager.getRates().get(chatAddress);
            if (cachedRate != null) {
                mRates = RateManager.getJsonFromRate(cachedRate);
                if (mRates != null)
                    dialer.setCallRate(RateManager.getRateByType(cachedRate, app) * 100);
                smsRate = cachedRate.getSmsRate();
                smsMaxMessages = cachedRate.getSmsRateMaxDur();
                // Push is treated as available when the cached message max duration is not zero,
                // the same rule as the server path below.
                pushMsgAvailable = cachedRate.getMsgRateMaxDur() != 0;
            } else { // Fetch from server
                    getComm().queryGetRates(getPrefs().getMyNumber(),
                            chatAddress, new CommCallback() {
                                public Activity getUiThreadRunner() {
                                    return getActivity();
                                }

                                public void onCommFailure(String reason,
                                        String message2) {

                                }

                                public void onCommResponse(String reason,
                                        JSONObject response) {
                                    // Values are reset first, so a response without "rates" leaves
                                    // the fragment in the cannot-send state. In that case o is
                                    // null, and the exception is caught and logged.
                                    smsRate = 0;
                                    smsMaxMessages = 0;
                                    pushMsgAvailable = false;
                                    JSONObject o = response
                                            .optJSONObject("rates");
                                    try {
                                        smsRate = o.optDouble("sms_rate", 0);
                                        smsMaxMessages = o.optInt("sms_maxdur",
                                                0);
                                        pushMsgAvailable = o.optInt("msg_maxdur",
                                                0) != 0;
                                        // Forced because the text length may be unchanged while
                                        // the limit and price have changed.
                                        checkSmsCharCount(true);
                                        if (!canSendMessage()) {
                                            helper.showStatus(R.string.chat_invalid_destination);
                                        }
                                        mRates = o;
                                        // The response is cached under chatAddress, so the next
                                        // start finds it in the cache and makes no server call.
                                        CachingManager.insertRate(chatAddress,RateManager.createRateFromJson(o));
                                        Rate rate = CachingManager.getRates().get(chatAddress);
                                        if (rate != null) {
                                            dialer.setCallRate(RateManager
                                                            .getRateByType(rate,
                                                                    app) * 100);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }
                            });
                }

        }
        // Runs with whatever data is known now. A server reply that arrives later runs the check
        // again.
        checkSmsCharCount(true);
    }

    /**
     * Sending needs at least one SMS part allowed or push available.
     */
    private boolean canSendMessage() {
        return smsMaxMessages > 0 || pushMsgAvailable;
    }

    /**
     * A zero rate gives an empty price. Otherwise the rate times 100 is formatted with the minor
     * currency label.
     */
    private String formatPrice(double rate) {
        if (rate == 0)
            return "";
        return String.format(getString(R.string.format_sms_rate_med),
                rate * 100, getString(R.string.currency_minor));
    }

    private void scrollToNewestItem() {
        try {
            final View v = getView();
            if (v != null) {
                ListView lvMsg = (ListView) v
                        .findViewById(R.id.profile_messages_list);
                // The list is sorted oldest first, so count - 1 is the newest message. An empty
                // list gives -1 and no scroll.
                int position = lvMsg.getCount() - 1;
                if (position >= 0) {
                    Utils.listViewScrollTo(lvMsg, position);
                }
            }
        } catch (Exception e) {
            Log.e("scrollToNewestItem", e.toString());
        }
        // The notification is cleared only while the conversation is shown, so a message arriving
        // in the background keeps its notification.
        if (isAdded() && isVisible()) {
            mNotificationManager.cancel(chatAddress.hashCode());
        }

    }

    /**
     * Writes the server id and delivery state into the message row. Every send callback uses it to
     * finish the row.
     */
    private void updateMessageIdAndState(final Uri msgUri, int msgId, int state) {
        ContentValues cv = new ContentValues();
        cv.put("id", msgId);
        cv.put("state", state);
        app.getContentResolver().update(msgUri, cv, null, null);
    }

    private void addAttachmentKeys(Uri msgUri, JSONObject obj) {
        if (obj == null)
            return;

        // The cache file name is the hash of the full thumbnail URL plus ".jpg", so the same URL
        // always maps to the same file.
        String thumb = AttachmentUtil.ATTACHMENTS_URL + obj.optString("thumb");
        String thumbName = String.valueOf(thumb.hashCode());
        ContentValues values = new ContentValues();
        // The whole keys object is stored in the row's data column.
        values.put("data", obj.toString());
        if (TextUtils.isEmpty(obj.toString())) {
            values.put("thumb_path", "");
        } else {
            values.put("thumb_path", Utils.mThumbCacheDir + thumbName + ".jpg");
        }
        app.getContentResolver().update(msgUri, values, null, null);
    }

    /** Delete messages dialog */

    public static class ConfirmDialogFragment extends DialogFragment {

        /**
         * The fragment to notify is its target fragment, which the fragment manager restores with
         * the dialog.
         */
        public static ConfirmDialogFragment newInstance(ChatFragment c) {
            // The arguments bundle is empty. The dialog needs only the target fragment.
            ConfirmDialogFragment f = new ConfirmDialogFragment();
            f.setTargetFragment(c, 0);
            Bundle args = new Bundle();
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirm_delete_thread_title)
                    .setMessage(R.string.confirm_delete_thread_text)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    ((ChatFragment) getTargetFragment()).onConfirmDialogApproved();
                                }
                            })
                    .setNegativeButton(android.R.string.no, null).create();
        }
    }

    /**
     * Deletes every stored message for this number. It then closes the screen only when the
     * running activity is a ChatActivity.
     */
    void onConfirmDialogApproved() {
        app.getData().deleteMessagesFromDb(chatAddress);
        Activity act = ActivityStack.getCurrentRunningActivity();
        if (act instanceof ChatActivity) {
            act.finish();
        }
    }

    private void showDialog() {
        DialogFragment f = ConfirmDialogFragment.newInstance(this);
        f.show(getFragmentManager(), "dialog");
    }

    private void showImageChooser() {
        Intent intentForImage = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        try {
            getActivity().startActivityForResult(
                    Intent.createChooser(intentForImage,
                            "Select a File to Upload"), FILE_SELECT_PHOTO_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. Only RESULT_OK sets an attachment.
        if (resultCode == Activity.RESULT_OK) {
            // Default type for camera photos and for picks whose intent has no type.
            String mimeType = "image/png";
            switch (requestCode) {
            case REQUEST_PHOTO_CAPTURE:
                try {
                    Uri path;
                    // Some camera apps return a URI. Otherwise the file passed as EXTRA_OUTPUT in
                    // startPhotoCapture is used, and the name is then cleared.
                    if (data != null && data.getData() != null) {
                        path = data.getData();
                    } else {
                        path = Uri.fromFile(new File(imageFileName));
                        imageFileName = "";
                    }
                    mAttachmentPath = FileUtil.getPathFromURI(mActivity, path,
                            mimeType);
                    showAttachedBitmap();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                break;
            case FILE_SELECT_PHOTO_CODE:
                try {
                    // Cleared first, so an unsupported or failing pick leaves no old attachment
                    // behind.
                    resetAttachments();
                    Uri path = data.getData();
                    String snapType = data.getType();
                    if (snapType != null && !AttachmentUtil.isSupportedFormat(snapType)) {
                        Toast.makeText(getUiThreadRunner(),
                                R.string.attachment_err_not_supported_format, Toast.LENGTH_LONG)
                                .show();
                        // Returning here skips the super call at the end for this result.
                        return;
                    }
                    mimeType = snapType != null ? snapType : mimeType;
                    mAttachmentPath = FileUtil
                                            .getPathFromURI(mActivity, path, mimeType);

                    showAttachedBitmap();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                break;
            case REQUEST_VIDEO_CAPTURE:
                try {
                    // RecordVideoActivity returns the file path in the "data" extra. An empty
                    // value leaves path null.
                    String value = data.getStringExtra("data");
                    Uri path = null;
                    if (!TextUtils.isEmpty(value)) {
                        path = Uri.fromFile(new File(value));
                    }
                    mAttachmentPath = FileUtil.getPathFromURI(mActivity,
                            path, "video/mp4");
                    showAttachedBitmap();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the server for upload targets; the first argument is true for images and false for
     * video. It then uploads the "thumb" and "attach" parts, writes the returned keys into the
     * message row and sends through the channel chosen by isMsg. Nothing is uploaded or sent
     * unless the response has an "attach" upload. A failed request or upload fails the message
     * (state 3) unsent.
     */
    private void prepareUpload(OutgoingMessage msg, final Uri msgUri,
            final boolean isMsg) {
        // The path is checked again here. Without it only a toast is shown.
        if (msg.attachmentPath != null) {
              final OutgoingMessage message = msg;
            getComm().queryPrepareAttach(
                    !FileUtil.isVideo(msg.attachmentPath),
                    new CommCallback() {

                        public void onCommResponse(String string,
                                JSONObject response) {
                            // Kept on the message, so addAttachmentKeys can write it to the row
                            // after a successful upload.
                            message.keys = response.optJSONObject("keys");

                            JSONObject uploads = response
                                    .optJSONObject("uploads");

                            if (uploads != null) {
                                JSONObject thumbUpload = uploads.optJSONObject("thumb");
                                JSONObject attachUpload = uploads
                                        .optJSONObject("attach");
                                if(attachUpload != null && message.attachmentPath != null) {
                                    mFileUploader = new FileUploader(message.attachmentPath,
                                            new AsyncTaskListener() {

                                                public void onTaskFinished(boolean didSucceed,
                                                        String reason) {
                                                    // A failed upload fails the message, which is
                                                    // not sent.
                                                    if (!didSucceed) {
                                                        updateMessageIdAndState(msgUri, 0, Message.STATE_FAILURE);
                                                    } else {
                                                        addAttachmentKeys(msgUri, message.keys);
                                                        if (isMsg) {
                                                            getComm().querySendMsg(message);
                                                        } else {
                                                            getComm().querySendSMS(message);
                                                        }
                                                    }
                                                    // Runs after success and failure alike, clearing the
                                                    // preview and any attachment picked since.
                                                    resetAttachments();
                                                }
                                            }, getActivity());
                                    // Both uploads go to one uploader task, thumb first.
                                    // thumbUpload may be null when the response has no "thumb".
                                    mFileUploader.execute(thumbUpload, attachUpload);
                                }
                            }
                           
                        }

                        public void onCommFailure(String string,
                                String responseString) {
                            // Nothing was uploaded or sent: the message fails.
                            updateMessageIdAndState(msgUri, 0, Message.STATE_FAILURE);
                            Toast.makeText(getUiThreadRunner(),
                                    R.string.attachment_err_msg,
                                    Toast.LENGTH_LONG).show();
                        }

                        // Uses the activity saved in onCreateView, so the toast can still show if
                        // getActivity() is null by then.
                        public Activity getUiThreadRunner() {
                            return mActivity;
                        }
                    });
        } else {
            Toast.makeText(getUiThreadRunner(),
                    R.string.attachment_err_not_supported_format,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These four values are read back in onCreateView. A null path is skipped there.
        outState.putString(EXTRA_ATTACHMENT_PATH, mAttachmentPath);
        outState.putBoolean(EXTRA_ATTACHMENT_DIALOG, isAttachmentDialogOpen);
        outState.putBoolean(EXTRA_ATTACHMENT_LOCATION, isLocationReady);
        outState.putInt(EXTRA_ATTACHMENT_DIALOG_WIDTH, mAttachmentDialogWidth);
    }

    /**
     * Makes a preview from the attachment: a video thumbnail for video files, otherwise the
     * decoded image.
     */
    private void showAttachedBitmap() {
        if (mAttachmentPath == null)
            return;
        Bitmap bitmap = null;
        if (FileUtil.isVideo(mAttachmentPath)) {
            bitmap = BitmapUtil.createVideoThumbnail(mAttachmentPath);
        } else {
            bitmap = BitmapUtil.loadBitmapFromFileSystem(mAttachmentPath, false);
        }

        if (bitmap != null) {
            mAttachment.setImageBitmap(bitmap);
            mAttachmentLayout.setVisibility(View.VISIBLE);
            // Keeps the remove button above the preview image.
            mCancelAttachment.bringToFront();
        } else {
            // no preview could be created for the attachment
            mAttachmentPath = null;
        }
    }

    private void closeChooseAttachmentPopUp() {
        if (mAttachmentPopUp != null && mAttachmentPopUp.isShowing()) {
            mAttachmentPopUp.dismiss();
            // The flag is cleared only when a popup was showing. The dismiss listener clears it
            // too.
            isAttachmentDialogOpen = false;
        }
    }

    /**
     * Video needs both camera and microphone. Only the missing ones are requested, and takeVideo
     * then runs only if all are granted.
     */
    private void tryTakeVideo() {
        List<String> requestPerms = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPerms.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPerms.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!requestPerms.isEmpty()) {
            requestPermissions(requestPerms.toArray(new String[requestPerms
                    .size()]), VIDEO_PERM_REQUEST_CODE);
        } else {
            takeVideo();
        }
    }

    public void takeVideo() {
        Intent intent = new Intent(getActivity(), RecordVideoActivity.class);
        // Started on the activity. The path comes back as the "data" extra under
        // REQUEST_VIDEO_CAPTURE.
        getActivity().startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);

    }

    private void tryShareLocation() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERM_REQUEST_CODE);
        } else {
            shareLocation();
        }
    }

    /**
     * Sends at once and does not wait for a fix. If LocationUtil has no location yet, sendLocation
     * returns and isLocationReady stays true.
     */
    public void shareLocation() {
        resetAttachments();
        mLocationUtil = new LocationUtil(getActivity());
        isLocationReady = true;
        closeChooseAttachmentPopUp();
        sendLocation();
    }

    private JSONObject getLocationAsJson() {
        if (mLocationUtil.getLocation() == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            // All values are stored as strings, including the coordinates.
            json.put("thumb",
                    String.valueOf(mLocationUtil.getThumbnailUrl()));
            json.put("lat", String.valueOf(mLocationUtil.getLatitude()));
            json.put("lng", String.valueOf(mLocationUtil.getLongitude()));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return json;
    }

    /**
     * Clears the preview, the pending path and the location flag, but not the typed text.
     */
    private void resetAttachments() {
        mAttachmentLayout.setVisibility(View.GONE);
        mAttachment.setImageBitmap(null);
        isLocationReady = false;
        mAttachmentPath = null;
    }

    private void showAttachmentPopup(Activity context, Point p) {
        // Inflate the attachment popup layout
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.attachment_popup_layout,
                null);
        layout.findViewById(R.id.choose_photo_layout).setOnClickListener(this);
        layout.findViewById(R.id.take_photo_layout).setOnClickListener(this);
        layout.findViewById(R.id.take_video_layout).setOnClickListener(this);
        layout.findViewById(R.id.share_location_layout).setOnClickListener(this);
        mAttachmentPopUp = new PopupWindow(context);
        mAttachmentPopUp.setContentView(layout);
        mAttachmentPopUp.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mAttachmentPopUp.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mAttachmentPopUp.setFocusable(true);

        // The popup is moved left of the anchor by default. In landscape the offset depends on the
        // platform level and whether a hardware menu key exists.
        int offsetX = -100;
        if (Utils.isLandscapeMode(getActivity())) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && !ViewConfiguration.get(context).hasPermanentMenuKey()) {
                int dialogWidth = mAttachmentDialogWidth;
                if (dialogWidth == 0) {
                    Point size = new Point();
                    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                    // With no measured width yet, it estimates one from the screen width, for
                    // example 1920 / 3.42 gives 561 pixels, and moves the popup left by that.
                    dialogWidth = (int) (size.x / 3.42);
                }
                offsetX = 0 - dialogWidth;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (mAttachmentDialogWidth != 0) {
                    // On platforms below Ice Cream Sandwich the popup moves right by the last
                    // measured width instead.
                    offsetX = mAttachmentDialogWidth;
                }
            }
        }
        p.x = p.x + offsetX;

        mAttachmentPopUp.setBackgroundDrawable(new BitmapDrawable());
        mAttachmentPopUp.showAtLocation(layout, Gravity.NO_GRAVITY, p.x, p.y);
        mAttachmentPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Stores the measured width for the next showing, for example after rotation.
                mAttachmentDialogWidth = mAttachmentPopUp.getContentView()
                        .getMeasuredWidth();
                isAttachmentDialogOpen = false;
            }
        });
        isAttachmentDialogOpen = true;
    }

    /**
     * Waits 50 ms, then anchors at the view's screen position. A null anchor puts the popup at 0,
     * 0.
     */
    private void showAttachmentPopUpWindow(final View v) {
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            public void run() {
                int DELTA = 0;
                int[] coords = new int[2];
                if (v != null) {
                    v.getLocationOnScreen(coords);
                }
                Point p = new Point();
                p.x = coords[0];
                p.y = coords[1] + DELTA;
                // Falls back to the running activity when the fragment is detached.
                showAttachmentPopup((getActivity() != null) ? getActivity()
                        : ActivityStack.getCurrentRunningActivity(), p);
            }
        }, 50L);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes the popup and opens it again after the delay, so it is placed for the new
        // orientation using the width measured on dismiss.
        if (isAttachmentDialogOpen) {
            closeChooseAttachmentPopUp();
            Handler myHandler = new Handler();
            myHandler.postDelayed(new Runnable() {
                public void run() {
                    showAttachmentPopUpWindow(getView().findViewById(R.id.dammy));
                }
            }, 50L);
        }
    }

    private void tryStartPhotoCapture() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    PHOTO_PERM_REQUEST_CODE);
        } else {
            startPhotoCapture();
        }
    }

    /**
     * Picks a file in the image cache dir for the camera to write to and passes it as
     * EXTRA_OUTPUT, a content URI of the app's FileProvider. Names run from photo_capture0.jpg to
     * photo_capture99.jpg, so a new capture may overwrite an older one.
     */
    public void startPhotoCapture() {
        File dir = new File(Utils.mImagesCacheDir);
        if (!dir.exists()) {
            // Creates the cache folder so the camera app has somewhere to write the file.
            dir.mkdirs();
        }
        imageFileName = Utils.mImagesCacheDir + "photo_capture"
                + new Random().nextInt(100) + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                "com.tornetia.fileprovider", new File(imageFileName)));
        getActivity().startActivityForResult(intent, REQUEST_PHOTO_CAPTURE);
    }

    public void setKeyboardListenerToRootView() {
        final View activityRootView = getActivity().getWindow()
                .getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        int heightDiff = activityRootView.getRootView()
                                .getHeight() - activityRootView.getHeight();
                        // A gap over 400 pixels between the root and content heights counts as
                        // keyboard open, and the list scrolls once. At exactly 400 the flag is
                        // left as it is.
                        if (heightDiff > 400 && !isKeyboardOpened) {
                            scrollToNewestItem();
                            isKeyboardOpened = true;
                        } else if (heightDiff < 400) {
                            isKeyboardOpened = false;
                        }
                    }
                });
    }

    /**
     * MessageObserver callback. The scroll is run on the UI thread through getUiThreadRunner().
     */
    public void onNewMessage() {
        getUiThreadRunner().runOnUiThread(new Runnable() {
            public void run() {
                scrollToNewestItem();
            }
        });
    }

    public void onStoragePermissionGranted() {
        // Redraws the rows once storage access is granted, as requested in onCreateView.
        adapter.notifyDataSetChanged();
    }
}
