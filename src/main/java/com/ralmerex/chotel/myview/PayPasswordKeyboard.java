/*
 * Builds a six-digit payment password keypad from an inflated layout and reports results to a
 * PasswordListener. Each tappable view routes through onClick, which maps it to a KeypadKey.
 * handleKey then edits the shared digits list according to that key's action, and refreshBoxes
 * redraws the six boxes from the list. When the sixth digit is added, refreshBoxes passes the
 * joined password to onSure; the confirm key sends it again only if six digits are present, and
 * otherwise shows a toast. Callers place getView() in their own container.
 */
package com.ralmerex.chotel.myview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.KeypadKey;
import com.ralmerex.chotel.util.KeypadKey.KeyAction;

import java.util.ArrayList;

/**
 * 支付密码键盘
 */
public class PayPasswordKeyboard implements View.OnClickListener {

	private View rootView;
	private PasswordListener listener;
	/**
	 * Entered digits in entry order; handleKey keeps the size between 0 and 6.
	 */
	private ArrayList<String> digits = new ArrayList<String>();
	private ImageView delButton;
	private TextView zeroKey;
	private TextView oneKey;
	private TextView twoKey;
	private TextView threeKey;
	private TextView fourKey;
	private TextView fiveKey;
	private TextView sixKey;
	private TextView sevenKey;
	private TextView eightKey;
	private TextView nineKey;
	private ImageView cancelButton;
	private TextView sureButton;
	private TextView passwordBox1;
	private TextView passwordBox2;
	private TextView passwordBox3;
	private TextView passwordBox4;
	private TextView passwordBox5;
	private TextView passwordBox6;
	private TextView forgetView;
	@SuppressWarnings("unused")
	private Context context;

	/**
	 * Inflates and wires the views at once, so getView is usable as soon as construction returns.
	 */
	public PayPasswordKeyboard(Context context, PasswordListener listener) {
		init(context, listener);
	}

	public static PayPasswordKeyboard create(Context context,
			PasswordListener listener) {
		return new PayPasswordKeyboard(context, listener);
	}

	/**
	 * The layout is inflated with no parent, so its root gets layout params only when the caller
	 * adds getView() to a container. Calling init again replaces rootView and every view field but
	 * keeps the digits already entered.
	 */
	public void init(Context context, PasswordListener listener) {
		this.listener = listener;
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(
				R.layout.item_paypassword, null);
		initViews();
	}

	/**
	 * Finds each key, box and the forget link by id and registers this object as the click
	 * listener for all but the boxes; an id absent from item_paypassword would leave a null field
	 * and make its setOnClickListener call throw.
	 */
	private void initViews() {

		delButton = (ImageView) rootView.findViewById(R.id.pay_keyboard_del);
		zeroKey = (TextView) rootView.findViewById(R.id.pay_keyboard_zero);
		oneKey = (TextView) rootView.findViewById(R.id.pay_keyboard_one);
		twoKey = (TextView) rootView.findViewById(R.id.pay_keyboard_two);
		threeKey = (TextView) rootView.findViewById(R.id.pay_keyboard_three);
		fourKey = (TextView) rootView.findViewById(R.id.pay_keyboard_four);
		fiveKey = (TextView) rootView.findViewById(R.id.pay_keyboard_five);
		sixKey = (TextView) rootView.findViewById(R.id.pay_keyboard_sex);
		sevenKey = (TextView) rootView.findViewById(R.id.pay_keyboard_seven);
		eightKey = (TextView) rootView.findViewById(R.id.pay_keyboard_eight);
		nineKey = (TextView) rootView.findViewById(R.id.pay_keyboard_nine);
		cancelButton = (ImageView) rootView.findViewById(R.id.pay_cancel);
		sureButton = (TextView) rootView.findViewById(R.id.pay_sure);

		passwordBox1 = (TextView) rootView.findViewById(R.id.pay_box1);
		passwordBox2 = (TextView) rootView.findViewById(R.id.pay_box2);
		passwordBox3 = (TextView) rootView.findViewById(R.id.pay_box3);
		passwordBox4 = (TextView) rootView.findViewById(R.id.pay_box4);
		passwordBox5 = (TextView) rootView.findViewById(R.id.pay_box5);
		passwordBox6 = (TextView) rootView.findViewById(R.id.pay_box6);
		forgetView = (TextView) rootView.findViewById(R.id.tvForget);

		delButton.setOnClickListener(this);
		zeroKey.setOnClickListener(this);
		oneKey.setOnClickListener(this);
		twoKey.setOnClickListener(this);
		threeKey.setOnClickListener(this);
		fourKey.setOnClickListener(this);
		fiveKey.setOnClickListener(this);
		sixKey.setOnClickListener(this);
		sevenKey.setOnClickListener(this);
		eightKey.setOnClickListener(this);
		nineKey.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		forgetView.setOnClickListener(this);


	}

	/**
	 * Matches by identity against the views stored in initViews, so any other view reaching this
	 * method is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == zeroKey) {
			handleKey(KeypadKey.zero);
		} else if (view == oneKey) {
			handleKey(KeypadKey.one);
		} else if (view == twoKey) {
			handleKey(KeypadKey.two);
		} else if (view == threeKey) {
			handleKey(KeypadKey.three);
		} else if (view == fourKey) {
			handleKey(KeypadKey.four);
		} else if (view == fiveKey) {
			handleKey(KeypadKey.five);
		} else if (view == sixKey) {
			handleKey(KeypadKey.sex);
		} else if (view == sevenKey) {
			handleKey(KeypadKey.seven);
		} else if (view == eightKey) {
			handleKey(KeypadKey.eight);
		} else if (view == nineKey) {
			handleKey(KeypadKey.nine);
		} else if (view == cancelButton) {
			handleKey(KeypadKey.cancel);
		} else if (view == sureButton) {
			handleKey(KeypadKey.sure);
		} else if (view == delButton) {
			handleKey(KeypadKey.del);
		} else if (view == forgetView) {
			handleKey(KeypadKey.forget);
		}
	}

	/**
	 * Dispatches on the key's action. Adding past six digits and deleting from an empty list are
	 * dropped without a redraw; for example, pressing a digit with six already stored changes
	 * nothing.
	 */
	private void handleKey(KeypadKey key) {
		if (key.getAction() == KeyAction.add) {
			if (digits.size() < 6) {
				digits.add(key.getValue());
				refreshBoxes();
			}
		} else if (key.getAction() == KeyAction.delete) {
			if (digits.size() > 0) {
				digits.remove(digits.size() - 1);
				refreshBoxes();
			}
		} else if (key.getAction() == KeyAction.cancel) {
			// Cancelling leaves the entered digits in place.
			listener.onCancel();
		} else if (key.getAction() == KeyAction.sure) {
			if (digits.size() < 6) {
				CommonUtils.showToast("支付密码必须是6位");
			} else {
				// Joins the digits in entry order, e.g. [1,2,3,4,5,6] becomes "123456".
				String payPassword = "";
				for (int i = 0; i < digits.size(); i++) {
					payPassword = payPassword + digits.get(i);
				}
				listener.onSure(payPassword);
			}
		} else if (key.getAction() == KeyAction.longClick) {
			// Clears every digit and redraws all six boxes empty.
			digits.clear();
			refreshBoxes();
		}else if(key.getAction()==KeyAction.forget){
			listener.onForget();
		}
	}

	/**
	 * Writes digit i into box i+1 and blanks the boxes after it, so the boxes always mirror the
	 * list; with three digits, boxes 1 to 3 show them and boxes 4 to 6 are blank.
	 */
	private void refreshBoxes() {
		if (digits.size() == 0) {
			passwordBox1.setText("");
			passwordBox2.setText("");
			passwordBox3.setText("");
			passwordBox4.setText("");
			passwordBox5.setText("");
			passwordBox6.setText("");
		} else if (digits.size() == 1) {
			passwordBox1.setText(digits.get(0));
			passwordBox2.setText("");
			passwordBox3.setText("");
			passwordBox4.setText("");
			passwordBox5.setText("");
			passwordBox6.setText("");
		} else if (digits.size() == 2) {
			passwordBox1.setText(digits.get(0));
			passwordBox2.setText(digits.get(1));
			passwordBox3.setText("");
			passwordBox4.setText("");
			passwordBox5.setText("");
			passwordBox6.setText("");
		} else if (digits.size() == 3) {
			passwordBox1.setText(digits.get(0));
			passwordBox2.setText(digits.get(1));
			passwordBox3.setText(digits.get(2));
			passwordBox4.setText("");
			passwordBox5.setText("");
			passwordBox6.setText("");
		} else if (digits.size() == 4) {
			passwordBox1.setText(digits.get(0));
			passwordBox2.setText(digits.get(1));
			passwordBox3.setText(digits.get(2));
			passwordBox4.setText(digits.get(3));
			passwordBox5.setText("");
			passwordBox6.setText("");
		} else if (digits.size() == 5) {
			passwordBox1.setText(digits.get(0));
			passwordBox2.setText(digits.get(1));
			passwordBox3.setText(digits.get(2));
			passwordBox4.setText(digits.get(3));
			passwordBox5.setText(digits.get(4));
			passwordBox6.setText("");
		} else if (digits.size() == 6) {
			passwordBox1.setText(digits.get(0));
			passwordBox2.setText(digits.get(1));
			passwordBox3.setText(digits.get(2));
			passwordBox4.setText(digits.get(3));
			passwordBox5.setText(digits.get(4));
			passwordBox6.setText(digits.get(5));
			// Reaching six digits submits at once without the confirm key, so the listener gets
			// onSure on the sixth digit and again if the confirm key is pressed afterwards.
			String payPassword = "";
			for (int i = 0; i < digits.size(); i++) {
				payPassword = payPassword + digits.get(i);
			}
			listener.onSure(payPassword);
		}
	}

	/**
	 * Returns the inflated root; the keyboard does not attach itself anywhere.
	 */
	public View getView() {
		return rootView;
	}

	/**
	 * 支付密码键盘监听
	 */
	public interface PasswordListener {
		/**
		 * Called by the cancel key; the digits are not cleared.
		 */
		void onCancel();

		/**
		 * Receives the six digits joined into one string.
		 */
		void onSure(String paypassword);

		/**
		 * Called by the forget link, with no data.
		 */
		void onForget();
	}
}
