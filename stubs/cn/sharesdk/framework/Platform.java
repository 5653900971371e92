// Stand-in for ShareSDK (sign-in and sharing service): share() sends nothing anywhere and reports
// the parameters it was given as done. Not the real SDK.
package cn.sharesdk.framework;

import java.util.HashMap;

/** One sharing platform, e.g. QQ. */
public abstract class Platform {
	private static final int ACTION_SHARE = 9;

	private PlatformActionListener listener;

	/** What to share, kept by name. */
	public static class ShareParams {
		protected final HashMap<String, Object> params = new HashMap<>();

		public void setTitle(String title) {
			params.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			params.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			params.put("text", text);
		}

		public void setImageUrl(String imageUrl) {
			params.put("imageUrl", imageUrl);
		}

		public void setSite(String site) {
			params.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			params.put("siteUrl", siteUrl);
		}

		public void setUrl(String url) {
			params.put("url", url);
		}

		protected HashMap<String, Object> toMap() {
			return new HashMap<>(params);
		}
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Reports onComplete with a copy of the given parameters. */
	public void share(ShareParams sp) {
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, sp.toMap());
		}
	}

	/** No account is signed in here, so there is none to drop. */
	public void removeAccount() {
	}
}
