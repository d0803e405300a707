/*
 * Lets the user change the phone number of a Member passed in the starting Intent under "member".
 * The field is filled in from that Member, and pressing the button sends the changed Member
 * through MemberService.updateMemberInfo.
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
 * 修改手机号
 */
public class EditMobileActity extends TitleBarActivity implements View.OnClickListener {
    private Button nextButton;
    private Member member;
    private ClearEditText mobileInput;
    private String mobile;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_edit_mobile);
    }

    @Override
    protected void initData() {
        nextButton = (Button) findViewById(R.id.btnNextStep);
        nextButton.setOnClickListener(this);
        mobileInput = (ClearEditText) findViewById(R.id.etMobile);
        loadMember();
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        titleView.setText("修改手机号");
    }

    private void loadMember() {
        // Reads the Member parcel from the Intent extras; the field is filled in only when the
        // member and its mobile are present.
        member = getIntent().getExtras().getParcelable("member");
        if (member != null && !TextUtils.isEmpty(member.getMobile())) {
            mobileInput.setText(member.getMobile());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnNextStep:
                // Only the length is checked: any 11-character entry passes, and other lengths get
                // a toast and nothing is sent.
                if (mobileInput.getText().toString().length() != 11) {
                    CommonUtils.showToast("请输入正确的手机号码");
                    return;
                }
                // The Member from the Intent is changed in place and sent whole, so its other
                // fields go along unchanged.
                member.setMobile(mobileInput.getText().toString());
                MemberService service = new MemberService(activity);
                service.updateMemberInfo(member);
                break;
        }
    }
}
