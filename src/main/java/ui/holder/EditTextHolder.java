/*
 * Binds a Tile to an editable text row: its first line becomes the text, its second line the hint,
 * and its numeric flag picks the input type. Each bind raises bindToken, and the text watcher,
 * editor-action and focus listeners capture that token with the position, so callbacks left over
 * from an earlier binding are dropped. Focus changes toggle the edit icon, store hasFocus on the
 * Tile, and on a loss post a delayed dispatchDeferredFocus that runs onAction and onDone unless
 * focus came back. A focus wish set before attaching is held in pendingFocusRequest and carried
 * out by onAttached.
 */
package ui.holder;

import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.Logger;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings3.Tile;
import app.ui2.BaseViewHolder;

import com.google.android.material.textfield.TextInputLayout;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class EditTextHolder extends BaseViewHolder<Object> {
	public static final String TAG = "m1.i";
	/**
	 * Window in milliseconds after onAttached stamps focusLossTime; a focus loss inside it is
	 * answered with requestFocus instead of the deferred dispatch.
	 */
	private long focusDelayMs = 500;
	private final Context context;
	private TextWatcher textWatcher;
	private View.OnFocusChangeListener focusListener;
	private ImageView editIcon;
	private final TextInputLayout inputLayout;
	private final EditText editText;
	private final View divider;
	/**
	 * Position and token of the latest bind; every listener compares its captured copies against
	 * these two fields.
	 */
	private int position;
	private int bindToken;
	/**
	 * Zero until onAttached sets it, which keeps the re-focus window closed; it is never cleared,
	 * so the window simply expires with elapsed time.
	 */
	private long focusLossTime;
	/**
	 * Focus listener that was on the EditText before this holder's own, handed to each new
	 * focusListener so it keeps receiving events.
	 */
	private View.OnFocusChangeListener previousFocusListener;
	private boolean pendingFocusRequest;
	private boolean attached;
	/**
	 * Only the latest posted deferred dispatch is kept queued, because each new focus loss removes
	 * the previous one before posting.
	 */
	private Runnable pendingFocusRunnable;
	/**
	 * Shows the edit icon; posted with a delay by updateIconVisibility and removed there when
	 * focus returns first.
	 */
	private final Runnable hideIconRunnable = this::showEditIcon;

	public EditTextHolder(Context context, ViewGroup parent, int layoutId) {
		super(context, parent, layoutId);
		this.context = context;
		editIcon = view.findViewById(ViewIds.iv_edit_icon);
		editText = view.findViewById(ViewIds.et_data);
		inputLayout = view.findViewById(ViewIds.til_data);
		divider = view.findViewById(ViewIds.v_divider);
	}

	private void showEditIcon() {
		try {
			editIcon.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
		}
	}

	private void requestEditFocus() {
		try {
			editText.requestFocus();
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
		}
	}

	// Ignores events from a listener that belongs to an earlier binding of this holder.
	private boolean onEditorAction(int position, int bindToken, Tile action, TextView v, int actionId, KeyEvent event) {
		// DONE and NEXT both run onAction; DONE then also runs onDone and NEXT runs onNext. For
		// example, DONE with onAction and onDone set runs both in that order and returns true, so
		// the keyboard's own handling of the action is skipped.
		boolean consumed = false;
		if ((this.position == position) && (this.bindToken == bindToken)) {
			Logger.debug(TAG, "setOnEditorActionListener contant.value=" + action.getFirstLine());
			if ((action.onAction != null) && ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT))) {
				action.onAction.onResult(action);
				consumed = true;
			}
			if ((action.onDone != null) && (actionId == EditorInfo.IME_ACTION_DONE)) {
				action.onDone.onResult(action);
				consumed = true;
			}
			if ((action.onNext != null) && (actionId == EditorInfo.IME_ACTION_NEXT)) {
				action.onNext.onResult(action);
				consumed = true;
			}
		}
		return consumed;
	}

	/**
	 * Runs 500 ms after a focus loss; it does nothing if the Tile regained focus or parentDetected
	 * is set, and unlike the editor action it never calls onNext. Exceptions are logged and not
	 * rethrown.
	 */
	public static void dispatchDeferredFocus(Tile action) {
		try {
			Logger.debug(TAG, "update focus runnable: focus=" + action.hasFocus + " parentDetected=" + action.parentDetected);
			if (action.hasFocus || action.parentDetected) {
				return;
			}
			Logger.debug(TAG, "update focus runnable pass contant.value=" + action.getFirstLine());
			if (action.onAction != null) {
				action.onAction.onResult(action);
			}
			if (action.onDone != null) {
				action.onDone.onResult(action);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
		}
	}

	private void onFocusChanged(int position, int bindToken, Tile action, View.OnFocusChangeListener previousFocusListener, View v, boolean hasFocus) {
		if ((this.position == position) && (this.bindToken == bindToken)) {
			if (attached) {
				// True when focus is lost, which schedules the icon to show; false hides it at
				// once.
				updateIconVisibility(!hasFocus);
				// Acts only when the stored focus actually changes, so repeated callbacks with the
				// same value post nothing.
				if (action.hasFocus != hasFocus) {
					action.hasFocus = hasFocus;
					if (!hasFocus) {
						Logger.debug(TAG, "update focus - unfocus");
						// A focus loss right after attaching is undone instead of being reported.
						if ((focusLossTime != 0) && ((SystemClock.elapsedRealtime() - focusLossTime) <= focusDelayMs)) {
							Logger.debug(TAG, "requestFocus again");
							editText.requestFocus();
						} else {
							Logger.debug(TAG, "update focus start runnable");
							if (pendingFocusRunnable != null) {
								try {
									editText.removeCallbacks(pendingFocusRunnable);
								} catch (Exception e) {
									Logger.error(TAG, e.toString());
								}
							}
							pendingFocusRunnable = () -> dispatchDeferredFocus(action);
							// The 500 ms delay here is a literal and does not follow focusDelayMs.
							editText.postDelayed(pendingFocusRunnable, 500);
						}
					}
				}
				Logger.debug(TAG, "update focus:" + hasFocus);
			} else {
				Logger.debug(TAG, "skip update focus:" + hasFocus);
			}
			// The chained listener is called even when the holder is not attached, as long as the
			// binding is current.
			if (previousFocusListener != null) {
				previousFocusListener.onFocusChange(v, hasFocus);
			}
		}
	}

	@Override
	public void onAttached() {
		super.onAttached();
		Logger.debug(TAG, "onAttached");
		attached = true;
		// Focus is requested at once and again after 500 ms; focusLossTime is stamped before the
		// immediate request so a loss that follows within the window is undone.
		if (pendingFocusRequest) {
			editText.postDelayed(this::requestEditFocus, 500);
			focusLossTime = SystemClock.elapsedRealtime();
			editText.requestFocus();
			pendingFocusRequest = false;
		}
	}

	@Override
	public void onRecycled() {
		super.onRecycled();
		Logger.debug(TAG, "onDetached");
		// Until the next onAttached, focus events only reach the chained listener and no longer
		// touch the Tile or the icon.
		attached = false;
	}

	@Override
	public void bind(Object data, final int position) {
		Logger.debug(TAG, "setItem");
		this.position = position;
		// Pre-increment gives this binding a token no earlier listener holds; when setText below
		// still triggers the old watcher, that watcher sees a mismatch and leaves its old Tile
		// untouched.
		final int bindToken = ++this.bindToken;
		final Tile action = data instanceof Tile ? (Tile) data : null;
		if ((action != null) && action.isEnabled()) {
			inputLayout.setVisibility(View.VISIBLE);
			String text = action.getFirstLine();
			editText.setInputType(action.numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
			editText.setText(text);
			// Puts the cursor after the last character. getFirstLine must not return null here.
			editText.setSelection(text.length());
			editText.setHint(action.getSecondLine());
			// The reused EditText would otherwise collect one watcher per bind.
			if (textWatcher != null) {
				editText.removeTextChangedListener(textWatcher);
			}
			textWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if ((EditTextHolder.this.position == position) && (EditTextHolder.this.bindToken == bindToken)) {
						action.setFirstLine(s.toString());
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			};
			editText.addTextChangedListener(textWatcher);
			editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(position, bindToken, action, v, actionId, event));
			editIcon.setVisibility(editText.isFocused() ? View.INVISIBLE : View.VISIBLE);
			// Chain to the listener that was set before this holder installed its own one.
			View.OnFocusChangeListener currentListener = editText.getOnFocusChangeListener();
			// If the installed listener is this holder's own from an earlier bind, the saved
			// previous listener is reused; otherwise the installed one is foreign and becomes the
			// one to chain, so a rebind never chains to itself.
			View.OnFocusChangeListener listener = currentListener == focusListener ? previousFocusListener : currentListener;
			focusListener = (v, hasFocus) -> onFocusChanged(position, bindToken, action, listener, v, hasFocus);
			previousFocusListener = listener;
			editText.setOnFocusChangeListener(focusListener);
			inputLayout.setEndIconVisible(false);
			// A Tile that had focus gets it back; before attachment the request waits for
			// onAttached.
			if (action.hasFocus) {
				if (!attached) {
					pendingFocusRequest = true;
					Logger.debug(TAG, "delay request focus");
				} else {
					editText.requestFocus();
					Logger.debug(TAG, "request focus");
				}
			}
			// Count is -1 without an adapter; the divider shows unless count is positive and this
			// is the last row, e.g. with 5 items only position 4 hides it.
			int count = adapter != null ? adapter.getItemCount() : -1;
			divider.setVisibility(count <= 0 || position != count - 1 ? View.VISIBLE : View.GONE);
		} else {
			// Non-Tile or disabled data hides the row; listeners from the previous bind stay
			// installed but their token no longer matches.
			inputLayout.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			editIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Despite the parameter name, true means show the icon after 100 ms unless already visible,
	 * and false hides it at once; pending shows are cancelled first so a quick refocus leaves the
	 * icon hidden.
	 */
	public final void updateIconVisibility(boolean hasFocus) {
		try {
			editIcon.removeCallbacks(hideIconRunnable);
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
		}
		if (hasFocus) {
			if (editIcon.getVisibility() != View.VISIBLE) {
				editIcon.postDelayed(hideIconRunnable, 100);
			}
		} else {
			editIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Creates holders inflated from view_holder_edit with the context given here.
	 */
	public static class EditTextHolderFactory implements MovableItemAdapter.ViewHolderFactory<EditTextHolder> {
		private final Context context;

		public EditTextHolderFactory(Context context) {
			this.context = context;
		}

		@Override
		public EditTextHolder createViewHolder(ViewGroup parent) {
			return new EditTextHolder(context, parent, LayoutRes.view_holder_edit);
		}
	}
}
