package jp.go.pelvevo.mobile.certview;

/**
 * あてはめ内容情報
 *
 */
public class JPKIGovernment {
}
