/*
 * Immutable row data for CertListAdapter; a null or empty option hides the third line.
 */
package app.elvirio;

public final class CertViewItem {

	public final String title;
	public final String content;
	public final String option;

	public CertViewItem(String title, String content, String option) {
		this.title = title;
		this.content = content;
		this.option = option;
	}

}
