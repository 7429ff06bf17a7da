package com.zenralix.doubleagent;

public final class R {
    public static final class id {
        public static final int account_row_icon = 2131558635;
        public static final int account_row_text = 2131558636;
        public static final int alwaysUse = 2131558633;
        public static final int clearDefaultHint = 2131558634;
        public static final int content0 = 2131558580;
        public static final int item_content0 = 2131558583;
        public static final int item_left0 = 2131558582;
        public static final int item_top0 = 2131558581;
        public static final int content1 = 2131558584;
        public static final int item_content1 = 2131558587;
        public static final int item_left1 = 2131558586;
        public static final int item_top1 = 2131558585;
        public static final int content2 = 2131558588;
        public static final int item_content2 = 2131558591;
        public static final int item_left2 = 2131558590;
        public static final int item_top2 = 2131558589;
        public static final int content3 = 2131558592;
        public static final int item_content3 = 2131558595;
        public static final int item_left3 = 2131558594;
        public static final int item_top3 = 2131558593;
        public static final int content4 = 2131558596;
        public static final int item_content4 = 2131558599;
        public static final int item_left4 = 2131558598;
        public static final int item_top4 = 2131558597;
        public static final int content5 = 2131558600;
        public static final int item_content5 = 2131558603;
        public static final int item_left5 = 2131558602;
        public static final int item_top5 = 2131558601;
        public static final int content6 = 2131558604;
        public static final int item_content6 = 2131558607;
        public static final int item_left6 = 2131558606;
        public static final int item_top6 = 2131558605;
        public static final int content7 = 2131558608;
        public static final int item_content7 = 2131558611;
        public static final int item_left7 = 2131558610;
        public static final int item_top7 = 2131558609;
        public static final int content8 = 2131558612;
        public static final int item_content8 = 2131558615;
        public static final int item_left8 = 2131558614;
        public static final int item_top8 = 2131558613;
        public static final int content9 = 2131558616;
        public static final int item_content9 = 2131558619;
        public static final int item_left9 = 2131558618;
        public static final int item_top9 = 2131558617;
        public static final int da_prelp_notif_bg = 2131558620;
        public static final int fl_root = 2131558578;
        public static final int icon = 2131558489;
        public static final int iv_content = 2131558579;
        public static final int text1 = 2131558637;
        public static final int text2 = 2131558638;
    }
    public static final class layout {
        public static final int da_notification_bigcontentview = 2130903083;
        public static final int da_notification_bigcontentview_multiple = 2130903084;
        public static final int da_notification_contentview = 2130903085;
        public static final int da_notification_contentview_multiple = 2130903086;
        public static final int da_prelp_notif_bg = 2130903087;
        public static final int engine_always_use_checkbox = 2130903102;
        public static final int engine_choose_account_row = 2130903103;
        public static final int engine_choose_account_type = 2130903104;
        public static final int engine_resolve_list_item = 2130903105;
    }
    public static final class string {
        public static final int add_account_button_label = 2131099669;
        public static final int alwaysUse = 2131099670;
        public static final int chooseActivity = 2131099671;
        public static final int clearDefaultHintMsg = 2131099672;
        public static final int facebook_share_name = 2131099675;
        public static final int instagram_share_name = 2131099676;
        public static final int noApplications = 2131099673;
        public static final int weixin_share_name = 2131099677;
        public static final int whichApplication = 2131099674;
    }
    public static final class style {
        public static final int Theme_PM_PendingIntentProxy = 2131231095;
        public static final int Theme_Proxy = 2131231098;
    }
}
