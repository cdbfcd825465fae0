package online.belrovel.app;

public final class R
{
    private R() {}

    public static final class string
    {
        public static int app_name = 0x7f090001;
        /** Pantalla de error: sin conexión. */
        public static int offline_title_network = 0x7f09000c;
        public static int offline_text_network = 0x7f09000a;
        /** Pantalla de error: el servidor del juego no responde. */
        public static int offline_title_server = 0x7f09000d;
        public static int offline_text_server = 0x7f09000b;
        public static int offline_retry = 0x7f090009;

        private string() {}
    }

    public static final class color
    {
        public static int ic_launcher_background = 0x7f020004;
        public static int offline_background = 0x7f020008;
        public static int offline_accent = 0x7f020007;

        private color() {}
    }

    public static final class drawable
    {
        /** Logo mostrado en la pantalla de error con marca. */
        public static int logo_belrovel = 0x7f040006;

        private drawable() {}
    }

    public static final class mipmap
    {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;

        private mipmap() {}
    }

    public static final class xml
    {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }

    public static final class style
    {
        public static int Theme_BelroVel = 0x7f0a0005;

        private style() {}
    }
}
