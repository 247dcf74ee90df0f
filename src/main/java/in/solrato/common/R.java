package in.solrato.common;

public final class R {

	public static final class anim {
		public static final int fade_in = 0x7f040006;
		public static final int fade_out = 0x7f040007;
		public static final int move_in_left = 0x7f040008;
		public static final int move_in_right = 0x7f040009;
		public static final int move_out_left = 0x7f04000a;
		public static final int move_out_right = 0x7f04000b;
		public static final int set_position = 0x7f04000c;
	}

	/**
	 * Color resources
	 */
	public static final class color {
		public static final int black = 0x7f080021;
		public static final int geolocation_permissions_prompt_background = 0x7f080022;
		public static final int password_edit = 0x7f08001d;
		public static final int password_text = 0x7f08001c;
		public static final int ssl_text_label = 0x7f08001e;
		public static final int ssl_text_value = 0x7f08001f;
		public static final int username_edit = 0x7f08001b;
		public static final int username_text = 0x7f08001a;
		public static final int white = 0x7f080020;
	}

	public static final class drawable {
		public static final int blank = 0x7f020057;
		public static final int default_video_poster = 0x7f020073;
	}

	public static final class id {
		public static final int error_console = 0x7f0c006c;
		public static final int fullscreen_custom_content = 0x7f0c006b;
		public static final int main_content = 0x7f0c006d;
		public static final int progress_indicator = 0x7f0c0087;
		public static final int slideshow_frm = 0x7f0c005f;
		public static final int IGR_LinearLayout= 0x7f0c006e;
		public static final int TouchLinear = 0x7f0c0061;
		public static final int SlideGallery = 0x7f0c0060;
		public static final int IGR_GalleryImage = 0x7f0c006f;
		public static final int IGR_GalleryWaitBar = 0x7f0c0070;
		
	}

	public static final class layout {
		public static final int act_slideshow = 0x7f030019;
		public static final int act_slideshow_multi = 0x7f03001a;
		
		public static final int custom_screen = 0x7f03001c;
		public static final int image_gallery_rowdata = 0x7f03001e;
		public static final int image_gallery_rowdata_multi = 0x7f03001f;
		public static final int video_loading_progress = 0x7f030024;
	}

	public static final class string {
		public static final int common_ask_set_wallpaper = 0x7f070046;
		public static final int common_back = 0x7f070036;
		public static final int common_cannot_get_image = 0x7f070049;
		public static final int common_downloading = 0x7f070035;
		public static final int common_error = 0x7f070037;
		public static final int common_error_access_sd = 0x7f070038;
		public static final int common_error_make_dir = 0x7f070039;
		public static final int common_error_load_data = 0x7f07003a;
		public static final int common_error_no_Image = 0x7f07003b;
		public static final int common_error_save = 0x7f07004a;
		public static final int common_error_set_wp = 0x7f07004d;
		public static final int common_error_try_similar = 0x7f07003c;
		public static final int common_googleImage = 0x7f070056;
		public static final int common_googleMoreSize = 0x7f070055;
		public static final int common_googleSimilar = 0x7f070054;
		public static final int common_image = 0x7f070043;
		public static final int common_invalid_url = 0x7f070053;
		public static final int common_loading = 0x7f070033;
		public static final int common_mgs_delete_all = 0x7f07003d;
		public static final int common_no = 0x7f07003f;
		public static final int common_open_page = 0x7f070042;
		public static final int common_save_image = 0x7f070044;
		public static final int common_saveto = 0x7f070034;
		public static final int common_start = 0x7f070040;
		public static final int common_stop = 0x7f070041;
		public static final int common_success_save = 0x7f07004b;
		public static final int common_success_set_wp = 0x7f07004c;
		public static final int common_val_do_not_fit = 0x7f070052;
		public static final int common_val_fit_to_height = 0x7f070050;
		public static final int common_val_fit_to_width = 0x7f070051;
		public static final int common_val_no_margin = 0x7f07004e;
		public static final int common_val_no_protrusion = 0x7f07004f;
		public static final int common_wallpaper = 0x7f070045;
		public static final int common_wallpaper_no = 0x7f070048;
		public static final int common_wallpaper_yes = 0x7f070047;
		public static final int common_yes = 0x7f07003e;
	}

}
