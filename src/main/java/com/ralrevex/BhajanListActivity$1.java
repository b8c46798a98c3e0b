package com.ralrevex;

class BhajanListActivity$1 implements Runnable {
	final BhajanListActivity activity;
	final String query;

	BhajanListActivity$1(BhajanListActivity activity, String query) {
		this.activity = activity;
		this.query = query;
	}

	@Override
	public void run() {
		this.activity.update_bg_about_not_found(this.query);
	}
}
