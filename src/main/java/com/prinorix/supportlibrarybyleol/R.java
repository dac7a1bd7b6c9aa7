package com.prinorix.supportlibrarybyleol;

public final class R {
	public static final class attr {
		public static final int maxStars = 2130772235;
		public static final int rating = 2130772236;
		public static final int selected = 2130772233;
		public static final int star_margin = 2130772237;
		public static final int star_margin_bottom = 2130772239;
		public static final int star_margin_left = 2130772240;
		public static final int star_margin_right = 2130772241;
		public static final int star_margin_top = 2130772238;
		public static final int unselected = 2130772234;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 2131361859;
		public static final int activity_vertical_margin = 2131361860;
	}

	public static final class drawable {
		public static final int button_rating_star_gray = 2130837740;
		public static final int button_rating_star_red = 2130837742;
		public static final int ic_launcher = 2130837833;
	}

	public static final class id {
	}

	public static final class layout {
		public static final int activity_main = 2130903066;
	}

	public static final class string {
		public static final int action_settings = 2131558487;
		public static final int app_name = 2131558485;
		public static final int hello_world = 2131558486;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131624063;
		public static final int AppTheme = 2131624250;
	}

	public static final class styleable {
		/**
         * Attributes that can be used with a RatingBar.
         */
		public static final int[] RatingBar = { 2130772233, 2130772234, 2130772235, 2130772236, 2130772237,
				2130772238, 2130772239, 2130772240, 2130772241 };
		public static final int RatingBar_maxStars = 2;
		public static final int RatingBar_rating = 3;
		public static final int RatingBar_selected = 0;
		public static final int RatingBar_star_margin = 4;
		public static final int RatingBar_star_margin_bottom = 6;
		public static final int RatingBar_star_margin_left = 7;
		public static final int RatingBar_star_margin_right = 8;
		public static final int RatingBar_star_margin_top = 5;
		public static final int RatingBar_unselected = 1;
	}
}
