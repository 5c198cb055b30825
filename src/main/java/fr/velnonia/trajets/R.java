package fr.velnonia.trajets;

public final class R {
	private R() {}

	public static final class color {
		public static int fond_icone = 0x7f020004;
		public static int nuit = 0x7f020007;
		private color() {}
	}
	public static final class drawable {
		public static int ic_notif = 0x7f040006;
		private drawable() {}
	}
	public static final class mipmap {
		public static int ic_launcher = 0x7f080000;
		public static int ic_launcher_avant = 0x7f080001;
		private mipmap() {}
	}
	public static final class string {
		public static int nom_appli = 0x7f09005b;
		private string() {}
	}
	public static final class style {
		public static int Theme_Trajets = 0x7f0a0009;
		private style() {}
	}
	public static final class xml {
		public static int chemins = 0x7f0c0000;
		public static int extraction = 0x7f0c0001;
		private xml() {}
	}
}
