package com.valdanex.EHealthpay.e_health.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.new_demand.member.view.AccountActivity;

/**
 * 會員專區: opens the account / credit card page and the change-password tab.
 */
public class MemberFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_member, container, false);
        rootView.findViewById(R.id.member_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AccountActivity.class));
            }
        });
        rootView.findViewById(R.id.member_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EHealthActivity) getActivity()).navigateTo("password");
            }
        });
        setMemberTitle();
        return rootView;
    }

    // Not yet attached when the tab is first added: onCreateView sets the title then
    public void setMemberTitle() {
        if (getActivity() instanceof EHealthActivity) {
            ((EHealthActivity) getActivity()).setToolbarTitle(R.string.title_member);
        }
    }
}
