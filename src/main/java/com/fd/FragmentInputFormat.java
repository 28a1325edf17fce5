/*
 * Shows a read-only summary of input-format settings stored in the default shared preferences.
 * onCreateView inflates the layout and turns on options-menu callbacks. onViewCreated then reads
 * the preferences, styles every label, converts each stored code into a drawable or string
 * resource, and fills the views. onCreateOptionsMenu empties the menu while this screen is shown.
 * The static fields hold the last converted values, are shared by every instance, and are
 * rewritten each time a view is created.
 */
package com.fd;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FragmentInputFormat extends Fragment {

    /**
     * Assigned in onViewCreated, so it is null until the view exists.
     */
    SharedPreferences sp;
    /**
     * Raw "textsize" preference; Utility.TextSize turns it into the style resource id that
     * setTextAppearance needs.
     */
    static String sp_textsize = "";
    /**
     * This and the other allow fields hold drawable resource ids (ic_allow or ic_disallow), not
     * flags.
     */
    static int allowX;
    static int allow3D;
    static int allowA;
    /**
     * Display text chosen from the "smsSender" code, not the stored code itself.
     */
    static String smsSender;
    /**
     * Only assigned when the stored code is c, d, p or k; otherwise it keeps the value from the
     * previous view creation, or "" on first use.
     */
    static String syntax  = "";
    static int  allowSuper;
    static int  allow2D;
    static int  allow5D;
    static int  allow6D;
    static int  allowHH;
    static int  voidTkt;
    /**
     * Per-instance copy of the style id derived from sp_textsize.
     */
    int textsize;
    /**
     * Unlike the other flags, this takes three values: allow, disallow or ic_unknown.
     */
    static int  havePR;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the host's menu items would stay
        // visible.
        super.setHasOptionsMenu(true);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.input_format, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read fresh on every view creation, so reopening the screen reflects any preference
        // changes made elsewhere.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        // Text size is resolved once here and reused for all labels below.
        textsize = Utility.TextSize(sp_textsize);

        getActivity().setTitle(getString(R.string.input_format));

        TextView tvHeaderServerSetting = (TextView) view.findViewById(R.id.tv_header_server_setting);
        TextView tvHeaderBasicFormat = (TextView) view.findViewById(R.id.tv_header_basic_format);
        TextView tvTextServerId = (TextView) view.findViewById(R.id.tv_text_server_id);
        TextView tvServerId = (TextView) view.findViewById(R.id.tv_server_id);
        TextView tvTextIbox = (TextView) view.findViewById(R.id.tv_text_ibox);
        ImageView ivIbox = (ImageView) view.findViewById(R.id.iv_ibox);
        TextView tvTextThreed = (TextView) view.findViewById(R.id.tv_text_threed);
        ImageView ivThreed = (ImageView) view.findViewById(R.id.iv_threed);
        TextView tvTextFoura = (TextView) view.findViewById(R.id.tv_text_foura);
        ImageView ivFoura = (ImageView) view.findViewById(R.id.iv_foura);
        TextView tvTextSuperAbcde = (TextView) view.findViewById(R.id.tv_text_super_abcde);
        ImageView ivSuperAbcde = (ImageView) view.findViewById(R.id.iv_super_abcde);
        TextView tvTextTwod = (TextView) view.findViewById(R.id.tv_text_twod);
        ImageView ivTwod = (ImageView) view.findViewById(R.id.iv_twod);
        TextView tvTextFived = (TextView) view.findViewById(R.id.tv_text_fived);
        ImageView ivFived = (ImageView) view.findViewById(R.id.iv_fived);
        TextView tvTextSixd = (TextView) view.findViewById(R.id.tv_text_sixd);
        ImageView ivSixd = (ImageView) view.findViewById(R.id.iv_sixd);
        TextView tvTextHh = (TextView) view.findViewById(R.id.tv_text_hh);
        ImageView ivHh = (ImageView) view.findViewById(R.id.iv_hh);
        TextView tvTextCancelTicket = (TextView) view.findViewById(R.id.tv_text_cancel_ticket);
        ImageView ivCancelTicket = (ImageView) view.findViewById(R.id.iv_cancel_ticket);
        TextView tvTextHavePr = (TextView) view.findViewById(R.id.tv_text_have_pr);
        ImageView ivHavePr = (ImageView) view.findViewById(R.id.iv_have_pr);
        TextView tvTextSmsSender = (TextView) view.findViewById(R.id.tv_text_sms_sender);
        TextView tvSmsSender = (TextView) view.findViewById(R.id.tv_sms_sender);
        TextView tvTextMaxInput = (TextView) view.findViewById(R.id.tv_text_max_input);
        TextView tvMaxInput = (TextView) view.findViewById(R.id.tv_max_input);
        TextView tvTextAmtMultiplier = (TextView) view.findViewById(R.id.tv_text_amt_multiplier);
        TextView tvAmtMultiplier = (TextView) view.findViewById(R.id.tv_amt_multiplier);
        TextView tvBasicFormat = (TextView) view.findViewById(R.id.tv_basic_format);

        // Styles are applied before the colours below because a text appearance can carry its own
        // text colour, which would otherwise overwrite them.
        TextViewCompat.setTextAppearance(tvHeaderServerSetting, textsize);
        TextViewCompat.setTextAppearance(tvHeaderBasicFormat, textsize);
        TextViewCompat.setTextAppearance(tvTextServerId, textsize);
        TextViewCompat.setTextAppearance(tvServerId, textsize);
        TextViewCompat.setTextAppearance(tvTextIbox, textsize);
        TextViewCompat.setTextAppearance(tvTextThreed, textsize);
        TextViewCompat.setTextAppearance(tvTextFoura, textsize);
        TextViewCompat.setTextAppearance(tvTextSuperAbcde, textsize);
        TextViewCompat.setTextAppearance(tvTextTwod, textsize);
        TextViewCompat.setTextAppearance(tvTextFived, textsize);
        TextViewCompat.setTextAppearance(tvTextSixd, textsize);
        TextViewCompat.setTextAppearance(tvTextHh, textsize);
        TextViewCompat.setTextAppearance(tvTextCancelTicket, textsize);
        TextViewCompat.setTextAppearance(tvTextHavePr, textsize);
        TextViewCompat.setTextAppearance(tvTextSmsSender, textsize);
        TextViewCompat.setTextAppearance(tvSmsSender, textsize);
        TextViewCompat.setTextAppearance(tvTextMaxInput, textsize);
        TextViewCompat.setTextAppearance(tvMaxInput, textsize);
        TextViewCompat.setTextAppearance(tvTextAmtMultiplier, textsize);
        TextViewCompat.setTextAppearance(tvAmtMultiplier, textsize);
        TextViewCompat.setTextAppearance(tvBasicFormat, textsize);

        // The two headers use the header colour; every other label and value uses the body colour.
        tvHeaderServerSetting.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
        tvHeaderBasicFormat.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
        tvTextServerId.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvServerId.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextIbox.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextThreed.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextFoura.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextSuperAbcde.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextTwod.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextFived.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextSixd.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextHh.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextCancelTicket.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextHavePr.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextSmsSender.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvSmsSender.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvMaxInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextMaxInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvTextAmtMultiplier.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvAmtMultiplier.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
        tvBasicFormat.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));


        // Only the exact string "y" counts as allowed. A missing key reads as "" and values such
        // as "Y" or "yes" fall to disallow. The same rule holds for the nine checks that follow.
        if(sp.getString("allowX", "").equals("y"))
         {  allowX = R.drawable.ic_allow; }
        else { allowX = R.drawable.ic_disallow; }

        if(sp.getString("allow3D","").equals("y"))
        { allow3D = R.drawable.ic_allow; }
        else { allow3D = R.drawable.ic_disallow; }

        if(sp.getString("allowA","").equals("y"))
        { allowA = R.drawable.ic_allow; }
        else { allowA = R.drawable.ic_disallow; }

        if(sp.getString("allowSuper","").equals("y"))
        { allowSuper = R.drawable.ic_allow; }
        else { allowSuper = R.drawable.ic_disallow; }

        if(sp.getString("allow2D","").equals("y"))
        { allow2D = R.drawable.ic_allow; }
        else { allow2D = R.drawable.ic_disallow; }

        if(sp.getString("allow5D","").equals("y"))
        { allow5D = R.drawable.ic_allow; }
        else { allow5D = R.drawable.ic_disallow; }

        if(sp.getString("allow6D","").equals("y"))
        { allow6D = R.drawable.ic_allow; }
        else { allow6D = R.drawable.ic_disallow; }

        if(sp.getString("allowHH", "").equals("y"))
        { allowHH = R.drawable.ic_allow; }
        else { allowHH = R.drawable.ic_disallow; }

        if(sp.getString("voidTkt","").equals("y"))
         {  voidTkt = R.drawable.ic_allow; }
        else { voidTkt = R.drawable.ic_disallow; }

        // Three-way mapping: "y" gives ic_allow, "n" gives ic_disallow, and anything else,
        // including a missing key, gives ic_unknown.
        if(sp.getString("havePR", "").equals("y"))
        { havePR = R.drawable.ic_allow; }
        else {
            if(sp.getString("havePR", "").equals("n"))
            { havePR = R.drawable.ic_disallow;}
            else
            { havePR = R.drawable.ic_unknown;}
        }

        // "s" shows the server string; any other value, including a missing key, shows the mobile
        // string.
        smsSender = sp.getString("smsSender","").equals("s") ? getString(R.string.server) : getString(R.string.mobile);

        // Tests codes c, d, p and k in turn. There is no final else, so an unrecognised or missing
        // code leaves syntax unchanged from its earlier static value.
        if(sp.getString("syntax","").equals("c")){
            syntax = getString(R.string.syntax_c);
        } else {
            if(sp.getString("syntax","").equals("d"))
            {  syntax = getString(R.string.syntax_d); }
            else {
                if(sp.getString("syntax","").equals("p"))
                {  syntax = getString(R.string.syntax_p); }
                else {
                    if (sp.getString("syntax", "").equals("k"))
                    {syntax = getString(R.string.syntax_k);}
                }
            }
        }

        // Server id, max items and commission rate are shown as the raw stored strings; a missing
        // key shows empty text.
        tvServerId.setText(sp.getString("svr_id", ""));
        // The drawable ids computed above are only applied here, so the comparisons must run
        // before this point.
        ivIbox.setImageResource(allowX);
        ivThreed.setImageResource(allow3D);
        ivFoura.setImageResource(allowA);
        ivSuperAbcde.setImageResource(allowSuper);
        ivTwod.setImageResource(allow2D);
        ivFived.setImageResource(allow5D);
        ivSixd.setImageResource(allow6D);
        ivHh.setImageResource(allowHH);
        ivCancelTicket.setImageResource(voidTkt);
        ivHavePr.setImageResource(havePR);
        // Shows the resolved display text, not the raw "s" code.
        tvSmsSender.setText(smsSender);
        // "maxItems" is displayed without parsing, so a non-numeric stored value appears as it is.
        tvMaxInput.setText(sp.getString("maxItems", ""));
        tvAmtMultiplier.setText(sp.getString("commRate", ""));
        // May show a syntax string left over from an earlier view when the current code is
        // unmatched.
        tvBasicFormat.setText(syntax);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so no options are offered while this screen is
        // shown.
        menu.clear();
    }
}
