/*
 * Lets the user change the nickname of a Member passed in the starting Intent under "member". The
 * field is filled in from that Member, and pressing the button writes the new name into it and
 * sends it with MemberService.updateMemberInfo.
 */
package com.ralmerex.chotel.member;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.Member;
import com.ralmerex.chotel.myview.ClearEditText;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.MemberService;

/**
 * 修改昵称
 */
public class EditNameActivity extends TitleBarActivity implements View.OnClickListener {
    private Button nextButton;
    private Member member;
    private ClearEditText nameInput;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_edit_name);
    }

    @Override
    protected void initData() {
        nextButton = (Button) findViewById(R.id.btnNextStep);
        nextButton.setOnClickListener(this);
        nameInput = (ClearEditText) findViewById(R.id.etNikeName);
        loadMember();
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        titleView.setText("修改昵称");
    }

    private void loadMember() {
        // The field is filled in only when a member with a non-empty nickname was passed;
        // otherwise it starts empty.
        member = getIntent().getExtras().getParcelable("member");
        if (member != null && !TextUtils.isEmpty(member.getNickName())) {
            nameInput.setText(member.getNickName());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnNextStep:
                // An empty entry is rejected with a toast; any non-empty text, including spaces
                // only, is accepted.
                if (TextUtils.isEmpty(nameInput.getText().toString())) {
                    CommonUtils.showToast("请输入昵称");
                    return;
                }
                // The whole Member from the Intent is sent, with only the nickname changed.
                member.setNickName(nameInput.getText().toString());
                MemberService service = new MemberService(activity);
                service.updateMemberInfo(member);
                break;
        }
    }
}
