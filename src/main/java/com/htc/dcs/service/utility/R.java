package com.htc.dcs.service.utility;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int ap_version_id=0x7f020001;
        public static final int app_name=0x7f020002;
        public static final int htc_company_short_name=0x7f020000;
    }
}
