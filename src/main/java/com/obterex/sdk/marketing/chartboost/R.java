package com.obterex.sdk.marketing.chartboost;

public final class R {
	public static final class string {
        public static final int fp__error_0=2131165344;
        public static final int fp__error_0100=2131165345;
        public static final int fp__error_0101=2131165346;
        public static final int fp__error_0102=2131165572;
        public static final int fp__error_0103=2131165347;
        public static final int fp__error_0104=2131165348;
        public static final int fp__error_1101=2131165349;
        public static final int fp__error_1102=2131165350;
        public static final int fp__error_1103=2131165351;
        public static final int fp__error_1104=2131165352;
        public static final int fp__error_1105=2131165353;
        public static final int fp__error_1106=2131165354;
        public static final int fp__error_1107=2131165355;
        public static final int fp__error_1108=2131165356;
        public static final int fp__error_1109=2131165357;
        public static final int fp__error_1110=2131165358;
        public static final int fp__error_1111=2131165359;
        public static final int fp__error_1112=2131165360;
        public static final int fp__error_1113=2131165361;
        public static final int fp__error_1114=2131165362;
        public static final int fp__error_1115=2131165363;
        public static final int fp__error_1116=2131165364;
        public static final int fp__error_1117=2131165365;
        public static final int fp__error_1118=2131165366;
        public static final int fp__error_1119=2131165367;
        public static final int fp__error_1120=2131165368;
        public static final int fp__error_1121=2131165369;
        public static final int fp__error_1122=2131165370;
        public static final int fp__error_1123=2131165371;
        public static final int fp__error_1124=2131165372;
        public static final int fp__error_1125=2131165373;
        public static final int fp__error_1126=2131165374;
        public static final int fp__error_1127=2131165375;
        public static final int fp__error_1128=2131165376;
        public static final int fp__error_1129=2131165377;
        public static final int fp__error_1130=2131165378;
        public static final int fp__error_1131=2131165379;
        public static final int fp__error_1132=2131165380;
        public static final int fp__error_1133=2131165381;
        public static final int fp__error_1200=2131165382;
        public static final int fp__error_1201=2131165383;
        public static final int fp__error_1202=2131165384;
        public static final int fp__error_1203=2131165385;
        public static final int fp__error_1204=2131165386;
        public static final int fp__error_1205=2131165387;
        public static final int fp__error_1206=2131165388;
        public static final int fp__error_1207=2131165389;
        public static final int fp__error_1208=2131165390;
        public static final int fp__error_2000=2131165391;
        public static final int fp__error_2001=2131165392;
        public static final int fp__error_2002=2131165393;
        public static final int fp__error_2003=2131165394;
        public static final int fp__error_2004=2131165395;
        public static final int fp__error_2005=2131165396;
        public static final int fp__error_2006=2131165397;
        public static final int fp__error_2007=2131165398;
        public static final int fp__error_2008=2131165399;
        public static final int fp__error_2100=2131165400;
        public static final int fp__error_2101=2131165401;
        public static final int fp__error_2102=2131165402;
        public static final int fp__error_2103=2131165403;
        public static final int fp__error_2104=2131165404;
        public static final int fp__error_2105=2131165405;
        public static final int fp__error_2106=2131165406;
        public static final int fp__error_2107=2131165407;
        public static final int fp__error_2108=2131165408;
        public static final int fp__error_2200=2131165409;
        public static final int fp__error_2201=2131165410;
        public static final int fp__error_2202=2131165411;
        public static final int fp__error_2203=2131165412;
        public static final int fp__error_2204=2131165413;
        public static final int fp__error_2205=2131165414;
        public static final int fp__error_2206=2131165415;
        public static final int fp__error_2207=2131165416;
        public static final int fp__error_2208=2131165417;
        public static final int fp__error_2209=2131165418;
        public static final int fp__error_2210=2131165419;
        public static final int fp__error_2211=2131165420;
        public static final int fp__error_2300=2131165421;
        public static final int fp__error_2301=2131165422;
        public static final int fp__error_2302=2131165423;
        public static final int fp__error_2303=2131165424;
        public static final int fp__error_3000=2131165425;
        public static final int fp__error_3001=2131165426;
        public static final int fp__error_3002=2131165427;
        public static final int fp__error_3003=2131165428;
        public static final int fp__error_3100=2131165429;
        public static final int fp__error_3101=2131165430;
        public static final int fp__error_3102=2131165431;
        public static final int fp__error_3103=2131165432;
        public static final int fp__error_3200=2131165433;
        public static final int fp__error_3201=2131165434;
        public static final int fp__error_3202=2131165435;
        public static final int fp__error_3203=2131165436;
        public static final int fp__error_9999=2131165437;
        

	}
	
	public static final class array{
		public final static int helpshift_categories = 2131230720;
		public final static int helpshift_tags=2131230721;
		
	}
}
