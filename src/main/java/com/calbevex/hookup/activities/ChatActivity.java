/*
 * Shows one chat room's messages and lets the user send text and gallery or camera photos. It also
 * reacts to notifications about new messages, the contact's online status and typing. onCreate
 * builds the view once, or reattaches an existing activityView, and loads the ChatSession named by
 * the "session_id" extra. It registers for notifications 1010, 1006 and 1017, which
 * didReceivedNotification dispatches. Each send goes through the session, then renderChatUI
 * reloads the session's messages into the adapter. Photos are compressed and uploaded on a
 * background queue, with the UI refresh posted back to the main thread.
 */
package com.calbevex.hookup.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.internal.view.SupportMenuItem;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.Events;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.HookupManager;
import com.calbevex.hookup.dialogs.ConfirmHookupDialog;
import com.calbevex.hookup.dialogs.GetLuckyDialog;
import com.calbevex.hookup.models.ChatMessage;
import com.calbevex.hookup.models.ChatSession;
import com.calbevex.hookup.models.Hookup;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.CameraOrientationListener;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.RealPathUtil;
import com.calbevex.hookup.util.RoundedTransformation;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.squareup.picasso2.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the dialog listener: okDialog confirms the hookup whose id is in the dialog arguments
 * over the websocket, and cancelDialog only dismisses the visible confirmation dialog.
 */
public class ChatActivity extends BaseActivity
		implements GetLuckyDialog.DialogListener {

	private EditText messageTextView;
	private ImageView sendButtonImageView, profileInfoImageView;
	private CameraOrientationListener orientationListener;
	private ListView chatMessagesListView;
	private UserContact contact;
	/**
	 * The list the adapter shows. renderChatUI replaces it with a fresh list from the session and
	 * passes that to the adapter. It falls back to ChatManager's intro message list when the room
	 * has no messages.
	 */
	private List<ChatMessage> messages;
	private BaseListAdapter<ChatMessage> messagesAdapter;
	private ImageView attachPhotoView;

	/**
	 * Whether a "typing started" notification is outstanding. afterTextChanged uses it so typing
	 * "h" then "i" sends true once, and clearing the field back to empty sends false once.
	 */
	private boolean sentTyping;


	private static final String TAG = "ChatActivity";

    /**
     * Request code matched by the gallery branch of onActivityResult; the camera branch there
     * matches 101 instead.
     */
    private static final int PICK_PHOTO_IMAGE = 19;

	private TextView onlineStatusTextView;

	/**
	 * Menu item ids. onOptionsItemSelected switches on take_photo and attach_gallery, so the ids
	 * must stay distinct from each other and from android.R.id.home.
	 */
	private static final int chat_menu_avatar = 15;
	private static final int chat_menu_attach = 55;
	private static final int take_photo = 14;
	private static final int attach_gallery = 12;
	private int online_status = 33; //Anything



	/**
	 * Configured in onCreate: 600 ms each, kept at the end value, with fadeOut starting 1000 ms
	 * after fadeIn's start offset.
	 */
	protected AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	protected AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

	/**
	 * Null when there is no "session_id" extra or ChatManager has no session for it. sendMessage,
	 * sendTyping and both photo branches check it first.
	 */
	private ChatSession session;



	/**
	 * When a hardware keyboard becomes visible, the list jumps to its last row. The jump is posted
	 * so it runs after the relayout the configuration change causes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
	        Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
	        chatMessagesListView.post(new Runnable() {

				@Override
				public void run() {
					chatMessagesListView.setSelection(messagesAdapter
							.getCount() - 1);		
				}
			});
	        
	    } else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
	        Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * The view tree is built only when activityView is null. Otherwise the existing one is
	 * detached from its old parent, because a View can have only one parent and setContentView
	 * would fail.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		orientationListener = new CameraOrientationListener(this);

		if (activityView == null) {
			activityView = getLayoutInflater().inflate(R.layout.chat_layout,
					null, false);
			chatMessagesListView = (ListView) activityView
					.findViewById(R.id.chat_list_view);
			
			chatMessagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The clicked position indexes the same messages list the adapter was built
					// from. Only photo messages react, by opening the photo viewer at that
					// message.
					if(messages != null){
						ChatMessage message = messages.get(position);
						if(message.isPhoto()){
							showChatPhotos(message.getId());
						}
						
					}
					
				}
			});
			
			attachPhotoView = (ImageView)activityView.findViewById(R.id.chat_emoticon_button);
			attachPhotoView.setClickable(true);
			attachPhotoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startPhotoPicker();
				}
			});
			
			sendButtonImageView = (ImageView)activityView.findViewById(R.id.chat_send_button);
			sendButtonImageView.setClickable(true);
			sendButtonImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sendMessage();
				}
			});
			
			messageTextView = (EditText)activityView.findViewById(R.id.chat_message_text);
			messageTextView.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Sends a typing signal only on transitions between empty and non-empty text,
					// not on every keystroke.
					if(!TextUtils.isEmpty(s.toString())){
						if(sentTyping){
							//Already sent
						}else{
							sentTyping = true;
							sendTyping(true);
						}
					}else{
						if(sentTyping){
							sentTyping = false;
							sendTyping(false);
						}
					}
					
				}
			});
			
			
			

			// The contact is taken from the session, so contact is non-null only when a session
			// was found. The session and title code further down relies on that.
			Bundle data = getIntent().getExtras();
			if (data != null) {
				// Is there a chat session?
				String roomId = data.getString("session_id");
				if (roomId != null) {
					// Get the session
					 session = ChatManager.getInstance().sessionByRoomId(
							roomId);
					if (session != null) {
						// The same reset-then-get order is used by renderChatUI when it reloads
						// the list.
						session.resetMessages();
						messages = session.getMessages();

						if (messages.size() == 0) {
							messages = ChatManager.getInstance().getIntroMessage(session.getRoomId());
						}

						contact = session.getContact();

					}
				}
			}

			// Guarantees a non-null list so the adapter and scrollToLast, which calls
			// messages.size(), work even without a session.
			if (messages == null) {
				messages = new ArrayList<ChatMessage>();
			}

			// postRender shows an avatar only on incoming messages that begin a run from one
			// sender. For incoming rows A, A, B the avatar shows on rows 0 and 2, and row 1 is
			// hidden. A row following one of the user's own messages also gets an avatar, because
			// the sender hashes differ.
			messagesAdapter = new BaseListAdapter<ChatMessage>(this, messages) {

				@Override
				public void postRender(BaseViewHolder holder, BaseListItem item,
						int position) {
					super.postRender(holder, item, position);

					if ((item instanceof ChatMessage)
							&& !((ChatMessage) item).isMe()) {
						// Position 0 goes to the else branch and always shows the avatar, since it
						// has no previous row.
						if (position > 0 && messages.size() > 0) {

							ChatMessage previousMessage = messages.get(position-1);
							
							Log(TAG, "Previous chat message: "+ previousMessage);

							Long previousSenderHash = previousMessage
									.getSenderHashedPhone();
							Long messageSenderHash = ((ChatMessage) item)
									.getSenderHashedPhone();
							Log(TAG, "Previous sender hash: " + previousSenderHash);
							Log(TAG, "Message sender hash: "+messageSenderHash);
							
							
							// Compares longValue() because == on two Long objects compares
							// identity, not value. A missing hash on either side counts as a
							// sender change.
							if (previousMessage == null || previousSenderHash == null
									|| messageSenderHash == null
									|| previousSenderHash.longValue() != messageSenderHash.longValue()) {
								holder.imageView.setVisibility(View.VISIBLE);
								if(contact != null && contact.getProfileImageFile() != null){									
									Picasso
										.with(BeepApplication.applicationContext)
										.load(AppUtilities.profilePictureUri(contact.getProfileImageFile()))
										.placeholder(R.drawable.profile)
										.resize(100, 100)
										.centerCrop()
										.transform(new RoundedTransformation())
										.into(holder.imageView);
								}
							} else {
								// INVISIBLE rather than GONE keeps the avatar's space, so
								// consecutive bubbles from one sender stay aligned.
								holder.imageView.setVisibility(View.INVISIBLE);
							}
						} else {
							// First message
							holder.imageView.setVisibility(View.VISIBLE);
							if(contact != null && contact.getProfileImageFile() != null){
								
								Picasso
									.with(BeepApplication.applicationContext)
									.load(AppUtilities.profilePictureUri(contact.getProfileImageFile()))
									.placeholder(R.drawable.profile).resize(100, 100)
									.centerCrop().transform(new RoundedTransformation())
									.into(holder.imageView);
							}
						}
					}
				};
			};

			chatMessagesListView.setAdapter(messagesAdapter);

		} else {
			ViewGroup parent = (ViewGroup)activityView.getParent();
			if(parent != null){
				parent.removeView(activityView);
			}
		}
		// After the content is set, the activity observes 1010 (messages changed), 1006 (online
		// status) and 1017 (typing), all handled in didReceivedNotification.
		setContentView(activityView);

		// Chat messages changed
		NotificationCenter.getInstance().addObserver(this, 1010); 
		// Contact online status changed
		NotificationCenter.getInstance().addObserver(this, 1006);
		
	
		// User typing
		NotificationCenter.getInstance().addObserver(this, 1017);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A named contact sets the title, which is also stored on the session and saved through
		// ChatManager.updateSession. Without a contact, the session's stored title is used.
		if (contact != null && (contact.getName() != null || contact.getUserName() != null)) {
			getSupportActionBar().setTitle(contact.nameOrUsername());
			session.setTitle(contact.nameOrUsername());
			ChatManager.getInstance().updateSession(session);
			
		}else if(session != null){
			getSupportActionBar().setTitle(session.getTitle());			
		}
		fadeIn.setDuration(600L);
		fadeIn.setFillAfter(true);
		fadeOut.setDuration(600L);
		fadeOut.setFillAfter(true);
		// fadeOut is offset to begin 1000 ms after fadeIn starts; only fadeIn is started in this
		// class.
		fadeOut.setStartOffset(1000 + fadeIn.getStartOffset());

		
		// Opening the chat makes the same resetUnread call that renderChatUI makes after every
		// refresh.
		if(session != null){
			session.resetUnread();
		}
		
		scrollToLast();
		afterCreated();
	}

    /**
     * Passes the contact's hash, the room id and the tapped message id to ChatPhotoViewActivity.
     * It dereferences both contact and session.
     */
    private void showChatPhotos(Long messageId){
        Intent intent = new Intent(ChatActivity.this, ChatPhotoViewActivity.class);
        intent.putExtra("id", contact.getHashedPhone());
        intent.putExtra("room_id", session.getRoomId());
        intent.putExtra("msg_id", messageId);
        startActivity(intent);
    }

    /**
     * Does nothing without a session or a room id, so typing in an unattached chat sends nothing.
     */
    private void sendTyping(boolean typing){
		if(session != null){
			if(session.getRoomId() != null){
				WebSocketManager.getInstance().sentTypingNotification(session.getRoomId(), typing);
			}
		}
	}



	/**
	 * Holds at most one confirmation dialog; a visible one is dismissed and cleared before another
	 * is built.
	 */
	ConfirmHookupDialog hookupDialog;
	/**
	 * The view carries the message id in its R.string.tag_messageid tag. The message's hookup
	 * supplies the dialog's title, the target contact's image and the hookup id that okDialog
	 * reads back. Any exception on the way, such as a message with no hookup, is only logged.
	 */
	public void confirmHookup(View view){

        try {
            if(hookupDialog != null && hookupDialog.isVisible()){
                hookupDialog.dismiss();
                hookupDialog = null;
            }



            String messageId = (String) view.getTag(R.string.tag_messageid);

            ChatMessage message = ChatManager.getInstance().messageByMessageId(messageId);
            if(message != null){
                Hookup hookup = message.getHookup();
                UserContact toContact = hookup.toContact();
                hookupDialog = ConfirmHookupDialog.instance(this);
                Bundle bundle = new Bundle();
                bundle.putString("title", hookup.getConfirmMessage());
                bundle.putString("image", toContact != null ? toContact.getProfileImageFile() : null);
                bundle.putLong("id", hookup.getId());
                hookupDialog.setArguments(bundle);
                hookupDialog.show(getSupportFragmentManager(), "ConfirmHookupDialog");
            }
        }catch(Exception ex){
            logError(ex);
        }




	}

	/**
	 * Resolves the hookup from the tagged message id. If the current user sent it,
	 * ContactFriendProfileActivity opens with the target and the common contact. Otherwise
	 * ContactProfileActivity opens for the target, marked as coming from "Chat".
	 */
	public void showHookupContactProfile(View view){

		if(view.getTag(R.string.tag_messageid) != null){
			
			String messageId = (String)view.getTag(R.string.tag_messageid);
			if(messageId != null){
				Hookup hookup = HookupManager.getInstance().findByMessageId(messageId);
				if(hookup != null){
					
				
					Long toUser = hookup.getToHashedPhone();
					if(BeepApplication.isMe(hookup.getFromHashedPhone())){
						ContactManager.getInstance().findContactFriendByHash(toUser);
						Intent intent = new Intent(this, ContactFriendProfileActivity.class);
    				intent.putExtra("id", toUser);
    				intent.putExtra("contact", hookup.getCommonContactHashedPhone());
    				startActivity(intent);
					    overridePendingTransition(R.anim.open_next, R.anim.close_main);
					
					}else{
						Intent intent = new Intent(this, ContactProfileActivity.class);
	    				intent.putExtra("id", toUser);
						intent.putExtra("from_contact", "Chat");
	    				startActivity(intent);
	   				    overridePendingTransition(R.anim.open_next, R.anim.close_main);
					
					}
				}
			}
		}

		
	}
	
	
	/**
	 * Ignores empty text or a missing session. The message is created through the session, using
	 * the user's hashed phone as a string. The UI is refreshed before the websocket send, so the
	 * new row appears immediately.
	 */
	private void sendMessage(){
		String text = messageTextView.getText().toString();
		
		if(!TextUtils.isEmpty(text) && session != null){
			ChatMessage message = session.createTextMessage(text, ""+UserSettings.getInstance().getHashedPhone());
			renderChatUI(true);
			session.updateLastUpdated();
			WebSocketManager.getInstance().sendMessage(message, false);
			
			// Each analytics step has its own try/catch, so a tracking failure never stops the
			// field from being cleared afterwards.
			JSONObject track = new JSONObject();
			try {
				track.put("Type", message.getMessageType());
				track.put("Room Type", message.getRoomType());
			} catch (JSONException e) {
				logError(e);
			}
			
			try {
				MixPanelManager.track("Sent Message", track);
			} catch (Exception e) {
				logError(e);
			}
			
			try {
				MixPanelManager.person().increment("Total Messages Sent", 1.0);
				MixPanelManager.flush();
				
			} catch (Exception e) {
				logError(e);
			}
						

			// Clearing the field fires afterTextChanged; with sentTyping true, that sends the
			// typing-stopped notification.
			messageTextView.setText("");
			try{
				ChatManager.getInstance().setRoomTyping(getRoomId(), false);
			}catch(Exception ex){
				AppUtilities.logError(ex);
			}
			Log(TAG, "Messages count: "+messages.size());
		}
	}
	
	/**
	 * Requires a non-null session, which it dereferences unchecked. Callers reach it only after a
	 * session check or for a room id matching the session. An empty reload shows the intro
	 * messages, as onCreate does.
	 */
	private void renderChatUI(boolean scrollToLast){
		Log(TAG, "Refreshing chat UI");
		
		session.refresh();
		session.resetMessages();
		
		messages = session.getMessages();
		if (messages != null && messages.size() != 0) {
			messagesAdapter.updateList(messages);
		} else{	
			
			messages = ChatManager.getInstance().getIntroMessage(session.getRoomId());
			messagesAdapter.updateList(messages);
		}
		
		session.resetUnread();
		
		if(scrollToLast){
			scrollToLast();
		}
	
	
	}
	
	/**
	 * Skips an empty list. Otherwise the selection is posted, so it applies after the adapter
	 * change is laid out; with 5 rows it selects index 4.
	 */
	private void scrollToLast(){
		if (messages.size() >= 1) {
			chatMessagesListView.post(new Runnable() {

				@Override
				public void run() {
					chatMessagesListView.setSelectionAfterHeaderView();
					chatMessagesListView.setSelection(messagesAdapter
							.getCount() - 1);
					Log(TAG, "Messages count 2: "+messages.size());
				}
			});
		}
	}
	
	/**
	 * The home/up button behaves like back, which also hides the keyboard; unknown ids go to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case take_photo: {
			dispatchTakePictureIntent();
		}
			break;
		case attach_gallery: {
			 startPhotoPicker();
		}
			break;
		case android.R.id.home: {
			onBackPressed();
		}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * The dialog's which index follows the option array: 0 opens the gallery picker and 1 the
	 * camera.
	 */
	private void takeOrChoosePhoto(){
		String[] option = new String[] { "Choose Photo","Take Photo" };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.select_dialog_item, option);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Send Photo");
		builder.setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 switch (which) {
		                    case 0: {
		                    	startPhotoPicker();
		                        break;
		                    }
		                    case 1: {
		                    	dispatchTakePictureIntent();
		                        break;
		                    }
		                }
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	/**
	 * Wraps the pick intent in a chooser; the result comes back to onActivityResult with
	 * PICK_PHOTO_IMAGE.
	 */
	private void startPhotoPicker(){
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);              
	    photoPickerIntent.setType("image/*");                  
	    startActivityForResult(Intent.createChooser(photoPickerIntent,"Send Photo"), PICK_PHOTO_IMAGE);
	}

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

        // The gallery result is used only with RESULT_OK, a data URI and a session to send it in.
        // A cancelled pick arrives with no data and is ignored.
        if (requestCode == PICK_PHOTO_IMAGE && data != null && data.getData() != null && resultCode == RESULT_OK && session != null) {

            Uri imgUri = data.getData();
            // Rotation stays 0 if the real path cannot be resolved; that failure is only printed,
            // and decoding goes ahead.
            int rotation = 0;
            try{
                rotation = BeepApplication.getRotation(RealPathUtil.getRealPath(imgUri));
            }catch (Exception ex){ex.printStackTrace();}

            try {
                // Decoding and temp-file creation happen on the calling thread. Compression,
                // message creation, upload and tracking run on Utilities.globalQueue.
                final Bitmap bitmap = BeepApplication.decodeUri(imgUri, 800, rotation);
                Log(TAG, "Picked photo: " + imgUri.toString());
                final String tempFile = BeepApplication.createTempFile();
                Utilities.globalQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {

                        // The file is written before createPhotoMessage and the upload, so both
                        // refer to a complete file. renderChatUI is posted to the UI thread
                        // because it touches views.
                        AppUtilities.saveCompressedPhoto(bitmap, tempFile, 90);

                        ChatMessage message = session.createPhotoMessage(tempFile);
                        Utilities.RunOnUIThread(new Runnable() {

                            @Override
                            public void run() {
                                renderChatUI(true);

                            }
                        });
                        BeepApplication.uploadChatPhoto(session.getRoomId(), message.getMessageRef(), tempFile, "jpg");


                        JSONObject track = new JSONObject();
                        try {
                            track.put("Type", message.getMessageType());
                            track.put("Room Type", message.getRoomType());
                            track.put("From Camera", false);
                        } catch (JSONException e) {
                            logError(e);
                        }
                        MixPanelManager.track("Sent Message", track);
                        MixPanelManager.person().increment("Total Messages Sent", 1.0);

                    }
                });
            } catch (Exception ex) {
                logError(ex);
            }

        }else if (requestCode == 101 && resultCode == RESULT_OK && session != null) {
            try{



                File imageFile = new File(BeepApplication.currentPhotoPath);
                if( imageFile.exists() ) {
                    //raw file exists - proceed
                    int rotation = BeepApplication.getRotation(imageFile.getAbsolutePath());
                    BeepApplication.Log(TAG, "Image rotation: " + rotation);
                    final String tempFile = BeepApplication.createTempFile();
                    final Bitmap bitmap = BeepApplication.decodeUri(Uri.fromFile(imageFile), 800, rotation);

                    Utilities.globalQueue.postRunnable(new Runnable() {

                        @Override
                        public void run() {
                            AppUtilities.saveCompressedPhoto(bitmap, tempFile, 90);

                            ChatMessage message = session
                                    .createPhotoMessage(tempFile);
                            Utilities.RunOnUIThread(new Runnable() {

                                @Override
                                public void run() {
                                    renderChatUI(true);

                                }
                            });
                            BeepApplication.uploadChatPhoto(session.getRoomId(), message.getMessageRef(),
                                    tempFile, "jpg");

                            JSONObject track = new JSONObject();
                            try {
                                track.put("Type", message.getMessageType());
                                track.put("Room Type", message.getRoomType());
                                track.put("From Camera", true);
                            } catch (JSONException e) {
                                logError(e);
                            }

                            MixPanelManager.track("Sent Message", track);
                            MixPanelManager.person().increment("Total Messages Sent", 1.0);
                            try {

                                // The raw capture is deleted after the compressed temp copy is
                                // written and the upload call has returned; the temp copy is what
                                // gets sent.
                                imageFile.delete();
                            } catch (Exception e) {

                                logError(e);
                            }

                        }
                    });
                }else{
                    Log(TAG, "File not found.");
                }
            }catch (Exception ex){
                logError(ex);
            }


        }
    }
	
	/**
	 * The menu is cleared first so repeated calls don't duplicate items. It adds three
	 * always-shown action items: status text, an options submenu and the avatar.
	 * onlineStatusTextView exists only from here on, which is why setOnlineStatus checks it for
	 * null.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.clear();
		
		
		SupportMenuItem onlineStatusItem = (SupportMenuItem) menu.add(0,
				online_status, 0, null);
		onlineStatusItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		onlineStatusItem.setActionView(R.layout.chat_header_online_status);
		onlineStatusTextView = (TextView)onlineStatusItem.getActionView().findViewById(R.id.chat_online_status);
		if(contact != null){
			onlineStatusTextView.setText(ContactManager.getInstance().isOnline(contact.getHashedPhone()) ? "online" : "");			
		}else{
			onlineStatusTextView.setText("");
		}
		
		// The submenu's take_photo and attach_gallery items are routed by onOptionsItemSelected.
		SubMenu chatMenu = menu.addSubMenu(0, chat_menu_attach, 0,LocaleController
				.getString("Options", R.string.options)).setIcon(R.drawable.options);
		SupportMenuItem chatMenuItem = (SupportMenuItem) chatMenu.getItem();
		chatMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		chatMenu.add(0, take_photo, 0,
				LocaleController.getString("ChatTakePhoto", R.string.take_photo)).setIcon(R.drawable.add_photo);
		chatMenu.add(0, attach_gallery, 0,
				LocaleController.getString("Attach Photo", R.string.attach_photo)).setIcon(R.drawable.add_photo);
		
		
		SupportMenuItem profileInfoMenuItem = (SupportMenuItem) menu.add(0,
				chat_menu_avatar, 0, null);
		profileInfoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		profileInfoMenuItem.setActionView(R.layout.chat_header_layout);
		profileInfoImageView = (ImageView)profileInfoMenuItem.getActionView().findViewById(R.id.chat_profile_info);
		
		// A contact with an image loads it through Picasso. A contact without one leaves the
		// layout's own image in place, and with no contact a rounded default profile bitmap is
		// used.
		if(contact != null){
			
			if(contact.getProfileImageFile() != null){		
				Picasso
					.with(BeepApplication.applicationContext)
					.load(AppUtilities.profilePictureUri(contact.getProfileImageFile()))
					.placeholder(R.drawable.profile).resize(60, 60)
					.centerCrop().transform(new RoundedTransformation())
					.into(profileInfoImageView);
			}
		}else{
			profileInfoImageView.setImageBitmap(AppUtilities
					.getRoundedCornerBitmap(R.drawable.profile));
		}
		
		profileInfoImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showContactProfile();
			}
		});
		

		return super.onCreateOptionsMenu(menu);
	}	
		
		/**
		 * Does nothing without a contact; marks the launch as coming from the chat.
		 */
		private void showContactProfile(){
			if(contact != null){
				Intent intent = new Intent(ChatActivity.this, ContactProfileActivity.class);
				intent.putExtra("id", contact.getHashedPhone());
				intent.putExtra("from_contact", "Chat");
				intent.putExtra("from_chat", true);
				startActivity(intent);
			
			}
		}
		
		
		
	
	/**
	 * The base class gets the first chance, and if it handles the id nothing more happens here.
	 * 1006 refreshes the status line. 1010 re-renders only when the event's room_id matches this
	 * session case-insensitively, and scrolls only if the optional "scroll" flag says so. Unknown
	 * ids return false.
	 */
	@Override
	public boolean didReceivedNotification(int id, Object... args) {
		boolean handled = true;
		Log(TAG, "Received chat notification "+id);
		if(super.didReceivedNotification(id, args)){
			return true;
		}
		switch (id) {

		// Contact online status changed
		case 1006: {
            Utilities.RunOnUIThread(new Runnable() {

                @Override
                public void run() {
                    setOnlineStatus();
                }
            });

		}
			break;
		// Chat messages changed
		case 1010: {
			Utilities.RunOnUIThread(new Runnable() {

                @Override
                public void run() {
                    Log(TAG,"Running notification on main thread.");
                    // args[0] is cast to Events.AppEvent inside the posted runnable, so a
                    // different payload would fail on the UI thread, not in this method.
                    Events.AppEvent event = ((Events.AppEvent)args[0]);
                    String roomId = event.getStringValueForKey("room_id");
                    if(roomId != null){
                        if(session != null &&  session.getRoomId() != null && session.getRoomId().equalsIgnoreCase(roomId)){
                            Boolean scroll = event.getDataMap().getBoolForKey("scroll");
                            if(scroll != null){
                                renderChatUI(scroll);
                            }else{
                                renderChatUI(false);
                            }
                        }
                    }
                }
            });
			
		}
			break;
			
			
		// User typing
		case 1017: {
			// Typing by this contact in this room shows "typing..." and marks the contact online.
			// A stop signal, or typing by anyone else, restores the normal status line.
			if(args[0] instanceof Events.AppEvent){
				Events.AppEvent event = (Events.AppEvent)args[0];
				final Long fromHash = event.getDataMap().getLongForKey("from");
				String roomId = event.getDataMap().stringValueForKey("room");
				final Boolean isTyping = event.getDataMap().getBoolForKey("start");
				if(roomId != null && session != null && roomId.equalsIgnoreCase(session.getRoomId())){
					// Long.equals compares values, so the contact's hash and the event's "from"
					// hash match by number.
					if(contact != null && contact.getHashedPhone().equals(fromHash)){
						Utilities.RunOnUIThread(new Runnable() {
							
							@Override
							public void run() {
								if(isTyping != null && isTyping){
									onlineStatusTextView.startAnimation(fadeIn);
									onlineStatusTextView.setText("typing...");
									ContactManager.getInstance().setIsOnline(ChatActivity.this.contact.getHashedPhone(), true);
								}else{
									setOnlineStatus();
								}
								
							}
						});
						
					}else{
						//Someone else is typing
						Utilities.RunOnUIThread(new Runnable() {
							
							@Override
							public void run() {
								setOnlineStatus();								
							}
						});
					
					}
				}
				
				
			}
		}
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * An online contact shows "online", and an offline or missing one shows empty text.
	 */
	private void setOnlineStatus(){
		if(contact != null && ContactManager.getInstance().isOnline(contact.getHashedPhone())){
			if(onlineStatusTextView != null){
				onlineStatusTextView.startAnimation(fadeIn);
				onlineStatusTextView.setText("online   ");						
			}
	
		}else{
			if(onlineStatusTextView != null){
				onlineStatusTextView.startAnimation(fadeIn);
				onlineStatusTextView.setText("");						
			}
	
		}
	}
	
	/**
	 * Hides the keyboard for whichever view has focus. onPause and onBackPressed call it before
	 * super so the keyboard closes as the screen leaves.
	 */
	private void hideKeyBoard(){
		Utilities.hideKeyboard(getWindow().getCurrentFocus());
	}
	
	@Override
	protected void onPause() {
		hideKeyBoard();
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		hideKeyBoard();
		super.onBackPressed();
	}

    /**
     * Dismisses only a visible dialog and leaves the field set; confirmHookup clears it when it
     * opens the next one.
     */
    @Override
    public void cancelDialog(Bundle arguments, DialogFragment dialog) {
        if(hookupDialog != null && hookupDialog.isVisible()){
            hookupDialog.dismiss();
        }
    }

    @Override
    public void okDialog(Bundle arguments, DialogFragment dialog) {

        // Bundle.getLong yields a primitive, which is 0 when the key is absent, so the boxed id is
        // never null. The id is read before the dialog is dismissed.
        Long id = arguments.getLong("id");
        cancelDialog(arguments, dialog);
        Log("ChatActivity", "Trying to confirm hookup");
        if(id != null){
            Log("ChatActivity", "Still trying to confirm hookup");
            Hookup hookup = HookupManager.getInstance().findById(id);
            if(hookup != null){
                WebSocketManager.getInstance().confirmHookup(hookup.getFromHashedPhone(), hookup.getMessageId(), true);
            }else{
                Log("ChatActivity", "Hookup is null");
            }
        }

    }

    /**
     * Null without a session. sendMessage passes it to ChatManager.setRoomTyping to clear the
     * room's typing state.
     */
    public String getRoomId(){

		return session != null ? session.getRoomId(): null;
	}
}
