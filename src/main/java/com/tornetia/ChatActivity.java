/*
 * Shows one conversation with a single phone number and sends new messages to it. onNewIntent runs
 * from onCreate and again for later intents. It resolves the number, binds a cursor of that
 * number's stored messages to the list, and loads sending rates from intent extras or from the
 * server. Each edit of the text runs checkSmsCharCount, which trims the text and shows characters
 * left and cost from smsMaxMessages, smsRate and pushMsgAvailable; canSendMessage reads the same
 * fields. doSendMessage stores an outgoing row first, sends it through getComm(), and
 * updateMessageIdAndState later marks that row as sent or failed.
 */
package com.tornetia;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tornetia.db.Message;

import org.json.JSONObject;

public final class ChatActivity extends BaseActivity implements
	android.view.View.OnClickListener 
{

	private static final String TAG = "Chat";
	private String chatAddress;

	/**
	 * Set when a send attempt started caller-ID verification; onResume clears it and polls the
	 * server once when the user comes back.
	 */
	private boolean verificationHasBeenRequested;

	private TextView smsInfoCount;
	private TextView smsInfoRate;
	/**
	 * Shared by the text watcher so every edit runs an unforced recount.
	 */
	private Runnable smsInfoUpdater;
	private TextView smsMessageText;

	/**
	 * Number of SMS parts one message may use; 0 together with pushMsgAvailable false makes
	 * canSendMessage return false.
	 */
	private int smsMaxMessages = 0;
	/**
	 * Price per SMS part in dollars, shown as cents by formatPrice.
	 */
	private double smsRate = 0.0;

	/**
	 * When true, messages go through querySendMsg with a 300-character limit shown as free,
	 * instead of through the SMS path.
	 */
	private boolean pushMsgAvailable = false;
	/**
	 * Length seen by the last recount; starting at -1 makes the first call always compute.
	 */
	private int prevSmsCharCount = -1;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        
        smsInfoCount = (TextView) findViewById(R.id.sms_info_count);
        smsInfoRate = (TextView) findViewById(R.id.sms_info_rate);
        smsInfoUpdater = new Runnable() {
			@Override
			public void run() {
				checkSmsCharCount(false);
			}
		};
        
        smsMessageText = (TextView) findViewById(R.id.pm_text);
        smsMessageText.setInputType(
        		InputType.TYPE_CLASS_TEXT | 
        		InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
        		);
        // Enter sends the message and consumes the key, so no newline reaches the field.
        smsMessageText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent e) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					doSendMessage();
					ret = true;
				}
				return ret;
			}
		});
        smsMessageText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				smsInfoUpdater.run();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
        findViewById(R.id.pm_send).setOnClickListener(this);
        findViewById(R.id.profile_image1).setOnClickListener(this);
        findViewById(R.id.profile_image2).setOnClickListener(this);
        
        // Reusing onNewIntent makes the first launch and later intents set the screen up the same
        // way.
        onNewIntent(getIntent()); 
    }
    
    
    @Override
	public void onNewIntent(Intent intent) {
    	String dest;
    	dest = intent.getStringExtra("com.tornetia.IntentDest");
		// Every later use of the number (name lookup, message query, display, sending) relies on
		// this normalized form.
		dest = helper.getApp().getPrefs().normalizePhoneNumber(dest);

		// try to find the display name
		Data d = helper.getApp().getData();
		chatAddress = dest;
		String chatAddressDisplayName = d.findDisplayNameForDest(chatAddress);
		String chatAddressDisplaySub = "+"+chatAddress;
		// With no contact name, the "+number" becomes the title and the subtitle is blanked, so
		// the number is not shown twice.
		if (chatAddressDisplayName == null || chatAddressDisplayName.length() == 0) {
			chatAddressDisplayName = chatAddressDisplaySub;
			chatAddressDisplaySub = "";
		}

		helper.setTextViewText(R.id.profile_name, chatAddressDisplayName);
		helper.setTextViewText(R.id.profile_text, chatAddressDisplaySub);

		ListView lv = (ListView) findViewById(R.id.profile_messages_list);
		// query messages
		Cursor c = managedQuery(Message.Messages.CONTENT_URI, null, "other=?", new String[]{chatAddress}, "created ASC");

		// Column indexes are captured once as finals for the binder; the query returns every row
		// whose other party is this number, oldest first.
		final int contentCol = c.getColumnIndex("content");
		final int stampCol = c.getColumnIndex("created");
		final int stateCol = c.getColumnIndex("state");
		final int incomingCol = c.getColumnIndex("incoming");
		// "incoming" is mapped twice, so the binder is called once for each side stub and can show
		// exactly one of them.
		String[] from = new String[]{"content", "created", "incoming", "incoming"};
		int[] to = new int[]{R.id.item_text, R.id.item_status, R.id.item_stub_left, R.id.item_stub_right};
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				this,
				R.layout.chat_list_item,
				c,
				from,
				to
		);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
			    // Direction is read from the current row for each bound view: incoming rows align
			    // left and outgoing rows align right.
			    final boolean isIncoming = (c.getInt(incomingCol) != 0);
			    boolean done = false;
			    if (columnIndex == contentCol) {
					TextView tv = (TextView)view;
					tv.setGravity(isIncoming ? Gravity.LEFT : Gravity.RIGHT);
					tv.setText(c.getString(contentCol));
					done = true;
				} else if (columnIndex == stampCol) {
					TextView tv = (TextView) view;
					tv.setGravity(isIncoming ? Gravity.LEFT : Gravity.RIGHT);
					String stampString = Utils.stampToString2(c.getLong(stampCol));
					// Only outgoing messages get a state label. For example, an outgoing row in
					// STATE_FAILURE shows its time, then " - ", then the failure text, while an
					// incoming row shows the time alone.
					int state = c.getInt(stateCol);
					int message = 0;
					if (!isIncoming) {
					    if (state == Message.STATE_SUCCESS)
					        message = R.string.message_sent;
					    else if (state == Message.STATE_FAILURE)
					        message = R.string.message_fail;
					    else if (state == Message.STATE_SENDING)
					        message = R.string.message_progress;
					}
					// message stays 0 when no label applies, including states not listed above.
					if (message > 0) {
					    String stateString = getResources().getString(message);
					    stampString = stampString + " - " + stateString;
					}
					tv.setText(stampString);
					done = true;
				} else if (columnIndex == incomingCol) {
				    // The left stub is shown for outgoing rows and the right stub for incoming
				    // rows, pushing the text toward the opposite side.
				    if (view.getId() == R.id.item_stub_left) {
				        view.setVisibility(isIncoming ? View.GONE : View.VISIBLE);
				    } else {
				        view.setVisibility(isIncoming ? View.VISIBLE : View.GONE);				        
				    }
				    done = true;
				}
			    // Returning false leaves any other column to SimpleCursorAdapter's default
			    // binding.
			    return done;
			}
		});
		lv.setDividerHeight(0);
		lv.setAdapter(adapter);
        // Every change to the cursor data scrolls to the last row, so new or updated messages come
        // into view.
        c.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				scrollToNewestItem();
			}
		});
        
        // Clearing the field fires the text watcher, which runs a recount.
        smsMessageText.setText("");
        
        smsRate = intent.getDoubleExtra("com.tornetia.IntentChatRate", 0);
        smsMaxMessages = intent.getIntExtra("com.tornetia.IntentChatMaxMsgs", 0);
        pushMsgAvailable = intent.getBooleanExtra("com.tornetia.IntentChatPushAvailable", false);
        
        // Rates from the intent extras are used as given, and the server is asked only when both
        // are zero. The response first resets all three fields, so a missing "rates" object leaves
        // sending disabled.
        if (smsRate == 0.0 && smsMaxMessages == 0) {
	        getComm().queryGetRates(getPrefs().getMyNumber(), chatAddress, new CommCallback() {
				@Override
				public Activity getUiThreadRunner() {
					return ChatActivity.this;
				}
				
				@Override
				public void onCommResponse(String req, JSONObject json) {
					smsRate = 0.0;
					smsMaxMessages = 0;
					pushMsgAvailable = false;
					JSONObject rates = json.optJSONObject("rates");
					if (rates == null)
						rates = new JSONObject();
					try {
						smsRate = rates.optDouble("sms_rate", 0.0);
						// sms_maxdur is taken as the number of SMS parts, and push is available
						// when msg_maxdur is nonzero.
						smsMaxMessages= rates.optInt("sms_maxdur", 0);
						pushMsgAvailable = (rates.optInt("msg_maxdur", 0) != 0);
						// Forced so the display updates even though the text length has not
						// changed.
						checkSmsCharCount(true);
						if (!canSendMessage()) {
							helper.showStatus(R.string.chat_invalid_destination);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				// On failure the values taken from the intent are kept.
				@Override
			    public void onCommFailure(String req, String errorMsg) {
				}
			});
        }  
        
        // Runs at once with whatever rates are known. While canSendMessage is false, only the raw
        // length is shown and the price is blank, until the server response forces another
        // recount.
        checkSmsCharCount(true);
    }
   
    
    @Override
	public void onStart() {
		super.onStart();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.v(TAG, "onResume");
    	if (verificationHasBeenRequested)
    	{
    	    verificationHasBeenRequested = false;
    		// poll for verification
	    	helper.pollServer();
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	Log.v(TAG, "onPause");
    }

	@Override // Activity
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Constants.MENU_DELETE_SMS, 0, R.string.chat_delete_thread).setIcon(android.R.drawable.ic_menu_delete);

        return super.onCreateOptionsMenu(menu);
    }

	@Override // Activity
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    switch (item.getItemId()) {
		case Constants.MENU_DELETE_SMS:
			// Deletion happens only after approval, in onConfirmDialogApproved.
			helper.showConfirm(R.string.confirm_delete_thread_title, R.string.confirm_delete_thread_text);
			break;
	    }
		return super.onOptionsItemSelected(item);
	}


	@Override
	void onConfirmDialogApproved() {
        // Removes every stored message for this number, then closes the screen.
        app.getData().deleteMessagesFromDb(chatAddress);
        finish();
	}


	@Override // OnClickListener
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pm_send: // send button
				doSendMessage();
				break;
			case R.id.profile_image1:
				helper.pollServer();
				break;
			case R.id.profile_image2:
				// Hands "+number" back to the calling activity as command 1 with RESULT_OK, then
				// closes.
				Intent data = new Intent();
	            data.putExtra("com.tornetia.IntentCmd", 1);
	            data.putExtra("com.tornetia.IntentCmdParam", "+"+chatAddress);
	            setResult(RESULT_OK, data);
	            finish();
				break;
		}
	}
	
	private void doSendMessage() {
		String body = smsMessageText.getText().toString();
		// An empty body does nothing.
		if (body.length() > 0) {
			// Without a verified caller ID, nothing is stored or sent and the typed text stays in
			// the field. Verification starts instead, and the flag makes onResume poll the server
			// on return.
			if (!app.getData().hasVerifiedCallerId()) {
				// Set for which reason we start CallerId verification
				helper.startCallerIdVerificationForThisMobile(Constants.VERIFY_REASON_MESSAGING);
				verificationHasBeenRequested = true;
			} else if (!canSendMessage()) {
				helper.showStatus(R.string.chat_invalid_destination);
			} else {
				Analytics.logEvent(pushMsgAvailable ? "send_msg" : "send_sms");
				helper.showStatus(getResources().getString(R.string.chat_status_sending_message));
				
				if (pushMsgAvailable) {
				}
				
				// The row is saved before the network request so it shows at once; its URI lets
				// the callbacks update that same row later.
				Message m = Message.createOutgoingMessage(Message.CHANNEL_TORNETIA_PUSH, chatAddress, body);
				final Uri msgUri = helper.getApp().getData().saveMessageToDb(m);
				smsMessageText.setText("");
				checkSmsCharCount(false);
				// The scroll to the newest row runs 500 ms later rather than immediately.
				smsMessageText.postDelayed(new Runnable() {				
					@Override
					public void run() {
						scrollToNewestItem();
					}
				}, 500);
				
				CommCallback cb = new CommCallback() {
					@Override
					public Activity getUiThreadRunner() {
						return ChatActivity.this;
					}

					@Override
                    public void onCommFailure(String req, String errorMsg) {
				        updateMessageIdAndState(msgUri, 0, Message.STATE_FAILURE);
                    }
					
					@Override
					public void onCommResponse(String req, JSONObject json) {
                        ChatActivity.this.onCommResponse(req, json);
                        // A positive "id" in the response counts as success and is stored on the
                        // row. A missing or non-positive id marks the row failed with id 0.
                        final int id = json.optInt("id", 0);
                        if (id > 0) {
                            ChatActivity.this.updateMessageIdAndState(msgUri, id, Message.STATE_SUCCESS);
                        } else {
                            ChatActivity.this.updateMessageIdAndState(msgUri, 0, Message.STATE_FAILURE);
                        }
					}
				};
				
				final String sender = getPrefs().getMyNumber();
				// The same callback serves both paths; only the request used differs.
				if (pushMsgAvailable) {
					getComm().querySendMsg(sender, chatAddress, body, cb);
				} else {
					getComm().querySendSms(sender, chatAddress, body, cb);
				}
			}
		}
	}

	
    /**
     * Writes the server id and the new state into the saved row through the content resolver.
     */
    private void updateMessageIdAndState(Uri msgUri, int id, int newState) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("state", newState);
        app.getContentResolver().update(msgUri, cv, null, null);
    }

	/**
	 * Recomputes only when the length changed or doit forces it. Trims the text to the allowed
	 * length, then shows characters left and the price.
	 */
	private void checkSmsCharCount(boolean doit) {
		if (smsMessageText != null) {
			int len = smsMessageText.getText().length();
			// With no way to send, only the raw length is shown and the price is cleared.
			if (!canSendMessage()) {
				smsInfoRate.setText("");
				smsInfoCount.setText(String.valueOf(len));
			} else if (prevSmsCharCount != len  ||  doit) {
				// calculate sms count based on the rates
				// one: 160
				// + x * 153
				final int one = 160;
				final int plus = 153;
				// max is 160 for the first part plus 153 for each further part; for example,
				// smsMaxMessages 3 gives 160 + 2*153 = 466. Push overrides this with 300.
				int max = 0;
				if (smsMaxMessages > 0) {
					max = one;
					if (smsMaxMessages > 1) {
						max += (smsMaxMessages - 1) * plus;
					}
				}
				if (pushMsgAvailable) {
					max = 300;
				}
				
				// Text over the limit is cut to max. The setText call re-enters this method
				// through the text watcher before prevSmsCharCount is updated.
				if (len > max) {
					CharSequence v = smsMessageText.getText().subSequence(0, max);
					smsMessageText.setText(v);
					len = max;
				}
				prevSmsCharCount = len;

				if (pushMsgAvailable) {
			           // For push, the counter shows characters left out of 300 and the price
			           // reads free.
			           smsInfoCount.setText(String.valueOf(max - len));
			           smsInfoRate.setText(R.string.price_free);
			           smsInfoRate.setTextColor(getResources().getColor(R.color.accent));
				} else {
					smsInfoRate.setTextColor(getResources().getColor(android.R.color.darker_gray));
					// Up to 160 characters is one part, and each further 153 characters adds one.
					// For example, len 161 gives (161-160-1)/153+2 = 2 parts and len 200 also
					// gives 2. A length equal to max takes smsMaxMessages directly.
					int smsCount = 1;
					if (len > one && len < max) {
					    smsCount = (len - one - 1) / plus + 2;
					} else if (len == max) {
					    smsCount = smsMaxMessages;
					}
					// Characters left in the parts already used; for len 200 that is 153+160-200 =
					// 113, and for len 160 it is 0.
					int smsRemain = (smsCount - 1) * plus + one - len;
					smsInfoCount.setText(String.valueOf(smsRemain));
					String s = formatPrice(smsRate);
					// The part count is prefixed only for multi-part messages; a zero rate leaves
					// only "N msgs at " with no price.
					if (smsCount > 1) {
					    s = smsCount + " msgs at " + s;
					}
					smsInfoRate.setText(s);
				}
			}
		}
	}
	
	private boolean canSendMessage() {
		// Sending is possible when SMS parts are allowed or push is available.
		return (smsMaxMessages > 0 || pushMsgAvailable);
	}
	
	
	/** Formats price that is in form of dollars (e.g. 0.14) into
	 * a format that displays cents (e.g. "14¢")
	 */
	private String formatPrice(double rate) {
		String s;
		// A zero rate gives an empty string, so no price is shown.
		if (rate == 0) {
			s = "";
		} else {
			final String format = this.getString(R.string.format_sms_rate_med);
			s = String.format(format, rate * 100, "¢");
		}
		return s;
	}
	

	private void scrollToNewestItem() {
		final ListView lv = (ListView) findViewById(R.id.profile_messages_list);
		// scroll down
		final int pos = lv.getCount() - 1;
		// An empty list gives pos -1, and then nothing is scrolled.
		if (pos >= 0) {
			Utils.listViewScrollTo(lv, pos);
		}
	}
	
}
