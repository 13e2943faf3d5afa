package pro.zalvidor.screencast.tv;

public final class R {
    public static final class drawable {
        public static int banner = 2130771968;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2130903040;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130968576;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131034112;

        private xml() {
        }
    }

    private R() {
    }
}
