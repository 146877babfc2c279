package com.ralvonex.companero;

public final class R {
    private R(){}
    public static final class style{public static int Theme_Noemon=0x7f040000;
        private style(){}}
    public static final class string{public static int app_name=0x7f030000;
        private string(){}}
    public static final class drawable{
        public static int ic_care_notice=0x7f020008,ic_launcher=0x7f020009,
                noemon_battle_poses_v14=0x7f02000a,
                noemon_companions_v2=0x7f02000b,noemon_residents_v12=0x7f02000c,
                noemon_turn_bisel=0x7f02000d,noemon_turn_muru=0x7f02000e,
                noemon_turn_nimbo=0x7f02000f,noemon_turn_trasto=0x7f020010,
                avatar_v22=0x7f020001,
                overworld_tiles_v72=0x7f020012,avatar_walk_v74=0x7f020002,
                scene_cascada_v17=0x7f020013,scene_plaza_v17=0x7f020014,
                scene_refugio_v17=0x7f020015,entremarea_world_v1=0x7f020005,
                noemon_wild_v1=0x7f020011,chapter_noemons_a=0x7f020003,
                chapter_noemons_b=0x7f020004,arena_coastal_v12=0x7f020000,
                settlement_v16=0x7f020016,evolution_forms_v2=0x7f020006,
                evolution_forms_v3=0x7f020007;private drawable(){}}
    public static final class color{public static int ralvonex_night=0x7f010001,
            ralvonex_panel=0x7f010002,ralvonex_mint=0x7f010000,ralvonex_text=0x7f010003;
        private color(){}}
    public static final class xml{public static int network_security_config=0x7f050000;
        private xml(){}}
}
