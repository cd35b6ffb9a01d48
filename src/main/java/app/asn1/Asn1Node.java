/*
 * Parses BER/DER bytes into a tree of nodes and encodes such a tree back into tag-length-value
 * bytes. The byte-array constructor reads the one-byte tag, and getData decodes the length header
 * and copies out the content. For constructed tags (bit 0x20) it parses children from that content
 * one after another, then clears data. The tree methods keep each node's parent link and its
 * parent's children vector in step. Encoding runs createDer, which calls getDataLength recursively
 * for the length header and then appends createDataDer, which concatenates each child's createDer
 * output in child order.
 */
package app.asn1;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;
import app.log.JpkiProgressDialog;
import jpki.util.JpkiUtil;

public class Asn1Node {

    /**
     * Set by add and insert and cleared by remove; null for a root or detached node.
     */
    public Asn1Node parent = null;
    /**
     * Raw Vector of Asn1Node in encoding order; createDataDer emits children in exactly this
     * order.
     */
    public final Vector children = new Vector();
    /**
     * Every instance gets true, because every constructor chains to Asn1Node(boolean), which
     * ignores its argument; add and insert still check it.
     */
    public final boolean allowsChildren;
    /**
     * Single identifier byte: only one-byte tags are handled, the top two bits (0xC0) give the
     * class and bit 0x20 marks a constructed type.
     */
    public byte tag = 0x00;
    /**
     * Content octets of a primitive node; null for a constructed node after parsing, for
     * zero-length content, and when the header could not be decoded.
     */
    public byte[] data = null;

    /**
     * Header plus content size found by getData; 0 means the element could not be decoded, which
     * makes the parent's parse loop stop.
     */
    public int totalLength = 0;
    public int contentLength = 0;
    public int headerLength = 0;
    /**
     * Size of the whole slice handed to getData, which can include the bytes of following
     * siblings, not just this element.
     */
    public int derLength = 0;

    /**
     * 2つのバイト配列を連結する（nullは空として扱う）
     */
    public static byte[] derCombine( byte[] bytaryAry1, byte[] bytaryAry2 ){
        // Copies the first array and then the second into a new array of their combined size; null
        // counts as empty, so two nulls give a zero-length array, not null, and {1,2} with null
        // gives {1,2}.
        String LM_METHOD_NAME = "JPKIASN1::derCombine: ";
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "start");
        byte[] bytRety = null;
        int intAry1Size = 0;
        int intAry2Size = 0;
        int iind = 0;
        if( bytaryAry1 != null){
            intAry1Size = bytaryAry1.length ;
        }
        if( bytaryAry2 != null){
            intAry2Size = bytaryAry2.length ;
        }
        bytRety = new byte[intAry1Size+intAry2Size];
        if( bytaryAry1 != null){
            for( int i=0; i<bytaryAry1.length; i++ ){
                bytRety[iind] = bytaryAry1[i];
                iind = iind+1;
            }
        }
        if( bytaryAry2 != null){
            for( int i=0; i<bytaryAry2.length; i++ ){
                bytRety[iind] = bytaryAry2[i];
                iind = iind+1;
            }
        }
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end");
        return bytRety;
    }
    /**
     * 長さ部（L）のバイト数を返す
     */
    public static int getLILength(int length ){
        // Gives the number of length octets DER needs: 1 for the short form (0..127), otherwise
        // one 0x8n prefix byte plus n big-endian bytes, so 200 gives 2 and 300 gives 3; a negative
        // length gives 0, and createDer uses the same ranges.
        String LM_METHOD_NAME = "JPKIASN1::getLILength: ";
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "start");
        if( length >= 0x00 && length <= 0x7F ){
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end(1)");
            return 1;
        }else if( length > 0x7F && length <= 0xFF ){
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end(2)");
            return 2;
        }else if( length > 0xFF && length <= 0xFFFF ){
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end(3)");
            return 3;
        }else if( length > 0xFFFF && length <= 0xFFFFFF ){
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end(4)");
            return 4;
        }else if( length > 0xFFFFFF && length <= Integer.MAX_VALUE ){
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end(5)");
            return 5;
        }else{
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end(0)");
            return 0;
        }
    }
    /**
     * 指定位置から指定長のバイト列を切り出す
     */
    public static byte[] substring( byte[] bytary, int BeginIndex, int datalen ) throws Exception {
        String LM_METHOD_NAME = "JPKIASN1::substring: ";
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "start");
        // The end is checked as BeginIndex > length - datalen rather than BeginIndex + datalen >
        // length, so large values cannot overflow int; for a 10-byte array, begin 4 with length 6
        // passes and length 7 throws.
        if(BeginIndex < 0 || datalen < 0 || BeginIndex > bytary.length - datalen){
            throw app.nfc.JpkiUtil.newLoggedException(LM_METHOD_NAME +"Abnormal end","ASN1 error format");
        }
        byte[] bytRety = new byte[datalen];
        for( int i=0; i<datalen; i++ ){
            bytRety[i] = bytary[i+BeginIndex];
        }
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end");
        return bytRety;
    }
    public static final char[] HEX_DIGITS =
            {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    public static String byteArrayToHexString(byte byteray[]) {

        String LM_METHOD_NAME = "JPKIASN1::byteArrayToHexString: ";
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "start");
        StringBuffer buf = new StringBuffer();
        String strBuf = "";
        if (byteray != null)  {
            for (int i = 0; i < byteray.length; i++) {
                char ch = 0x00;
                int half = 0x00;

                // Masking with 0xFF turns the signed byte into 0..255 before it is split into high
                // and low nibbles, so 0xAF becomes "A" then "F".
                half = (byteray[i] & 0xFF) / 16;
                ch = HEX_DIGITS[half];
                buf.append(ch);

                half = (byteray[i] & 0xFF) % 16;
                ch = HEX_DIGITS[half];
                buf.append(ch);
            }

            strBuf = buf.toString();
            // Null or empty input gives null, never an empty string.
            if( strBuf.length() > 0 ){
                JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end");
                return( strBuf );
            }
        }

        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end(null)");
        return( null );
    }
    /**
     * コンストラクタ（引数は使用せず、子ノードは常に許可）
     */
    public Asn1Node(boolean flag) {
        // The argument is not read; allowsChildren is fixed to true.
        allowsChildren = true;
    }
    /**
     * コンストラクタ
     */
    public Asn1Node() {
        // Gives an empty node for building a tree by hand; set tag and data, or add children,
        // before calling createDer.
        this(false);
        this.tag = 0x00;
        this.data = null;
        this.totalLength = 0;
        this.contentLength = 0;
        this.headerLength = 0;
        this.derLength = 0;

        app.nfc.JpkiUtil.logPair("JPKIASN1::JPKIASN1: start", "JPKIASN1::JPKIASN1: end");

    }

    /**
     * コンストラクタ
     *
     * @param der DER
     */
    public Asn1Node(byte[] der) throws Exception {
        this(false);
        this.tag = 0x00;
        this.data = null;
        this.totalLength = 0;
        this.contentLength = 0;
        this.headerLength = 0;
        this.derLength = 0;

        String LM_METHOD_NAME = "JPKIASN1::JPKIASN1( byte[] der ): ";
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "start");
        // An empty array leaves tag 0 and data null.
        if (der.length > 0) {
            this.tag = der[0]; // タグ取得
            // Besides returning the content, getData sets headerLength, contentLength, totalLength
            // and derLength on this node.
            this.data = getData(der); // データ部取得

            if (this.data != null) {
                if (isStructure()) { // 存在するノードが構造型の場合
                    Asn1Node tn = null;
                    int index = 0;
                    int wklen = this.data.length;
                    // Each pass parses a child from all remaining bytes; the child's getData
                    // copies only its own content, so the following siblings' bytes in that slice
                    // are ignored.
                    while ((wklen - index) > 0) {

                        tn = new Asn1Node(substring(this.data, index, (wklen - index)));
                        // A tag of 0 is the end-of-contents marker of an indefinite-length
                        // element; for example, if children used 10 content bytes before the
                        // marker, totalLength becomes 2 + 10 + 2 = 14.
                        if (tn.tag != 0) {// EOCは追加しない
                            this.add(tn); // 子ノードを構造体に足していく
                        } else {
                            // ヘッダ(2byte) + 内容 + EOC(2byte)
                            this.totalLength = index + 4;
                            break;
                        }
                        // A child with totalLength 0 could not be decoded, so the loop stops
                        // instead of spinning at the same index; a zero-length primitive child
                        // still has totalLength 2 and is stepped over.
                        if (tn.totalLength > 0) {
                            index += tn.totalLength;
                        } else {
                            break;
                        }
                    }
                    // The content now lives in the children, and createDataDer rebuilds it from
                    // them when encoding.
                    this.data = null; // 構造型の場合、Dataは空で良い
                }
            }
        }
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + "end");
    }

    /**
     * 子要素を追加
     *
     */
    public final void add(Asn1Node newChild) {

        String PM_METHOD_NAME = "JPKITreeNode::add";

        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");

        // Null is rejected with IllegalArgumentException.
        if (newChild == null)
            throw new IllegalArgumentException();

        if (!allowsChildren)
            throw new IllegalStateException();

        // Removing the child from its old parent first keeps a node in exactly one children list
        // with a matching parent link.
        Asn1Node oldParent = newChild.parent;

        if (oldParent != null) {

            oldParent.remove(newChild);  // Remove from old parent

            JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": remove from old parent");
        }

        newChild.parent = this;
        children.add(newChild);

        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");
    }
    /**
     * 子要素をInsertにより追加
     *
     */
    public final void insert(Asn1Node newChild, int childIndex) {

        String PM_METHOD_NAME = "JPKITreeNode::insert";

        String PS_JPKI_LOGMESSAGE1  = "JPKITreeNode::insert: childIndex:";
        app.nfc.JpkiUtil.logInt(PS_JPKI_LOGMESSAGE1,childIndex,app.nfc.JpkiUtil.logAndGetLogger(PM_METHOD_NAME + ": start"),3);

        // childIndex may equal the child count, which appends at the end.
        if (childIndex < 0 || childIndex > getChildCount())
            throw new ArrayIndexOutOfBoundsException();

        if( newChild != null){
            // Rejects inserting this node or any of its ancestors under it, since that would make
            // a cycle in the parent chain.
            if(isNodeAncestor(newChild)){
                throw new IllegalArgumentException();
            }
        }
        else{
            throw new IllegalArgumentException();
        }

        if (!allowsChildren)
            throw new IllegalStateException();

        Asn1Node oldParent = newChild.parent;

        if (oldParent != null) {

            oldParent.remove(newChild);  // Remove from old parent

        }

        // Moving an own child to the end: the list shrank by one during the removal above.
        if (childIndex > children.size())
            childIndex = children.size();

        newChild.parent = this;
        children.add(childIndex, newChild);

        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");
    }
    /**
     * Node nodeをこのノードの先祖にするときに true を返し、それ以外は false を返します。
     *
     */
    final private boolean isNodeAncestor(Asn1Node anotherNode) {

        String PM_METHOD_NAME = "JPKITreeNode::isNodeAncestor";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");

        // The walk starts at this node itself, so passing this node also returns true.
        Asn1Node ancestor = this;

        do {
            if (ancestor == anotherNode) {

                String PS_JPKI_LOGMESSAGE1  = "JPKITreeNode::isNodeAncestor:true";
                app.nfc.JpkiUtil.logWithLevel(3,PS_JPKI_LOGMESSAGE1,PM_METHOD_NAME + ": end");

                return true;
            }
        } while ((ancestor = ancestor.parent) != null);

        String PS_JPKI_LOGMESSAGE1  = "JPKITreeNode::isNodeAncestor:false";
        app.nfc.JpkiUtil.logWithLevel(3,PS_JPKI_LOGMESSAGE1,PM_METHOD_NAME + ": end");

        return false;
    }
    /**
     * 子要素の総数を返す
     *
     */
    public final int getChildCount() {

        String PM_METHOD_NAME = "JPKITreeNode::getChildCount";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");

        int intChildCount = children.size();

        String PS_JPKI_LOGMESSAGE1  = "JPKITreeNode::getChildCount:";
        JpkiProgressDialog.getInstance().logInfo(PS_JPKI_LOGMESSAGE1 + intChildCount,3);

        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");

        return intChildCount;
    }
    /**
     * 指定されたインデックスの子ノードを返します。
     *
     */
    public final Asn1Node getChildAt(int searchIndex) {

        String PM_METHOD_NAME = "JPKITreeNode::getChildAt";

        String PS_JPKI_LOGMESSAGE1  = "JPKITreeNode::getChildAt: index:";
        app.nfc.JpkiUtil.logInt(PS_JPKI_LOGMESSAGE1,searchIndex,app.nfc.JpkiUtil.logAndGetLogger(PM_METHOD_NAME + ": start"),3);

        // Negative indexes are rejected here with ArrayIndexOutOfBoundsException.
        if (searchIndex < 0 || searchIndex > children.size())
            throw new ArrayIndexOutOfBoundsException();

        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");

        return (Asn1Node)children.get(searchIndex);
    }
    /**
     * 最初の子ノードを返します。子がない場合は NoSuchElementException。
     *
     */
    public final Asn1Node getFirstChild() {

        String PM_METHOD_NAME = "JPKITreeNode::getFirstChild";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");

        if (getChildCount() == 0)
            throw new NoSuchElementException();

        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");

        return (Asn1Node)children.get(0);
    }
    /**
     * 最後の子ノードを返します。子がない場合は NoSuchElementException。
     *
     */
    public final Asn1Node getLastChild() {

        String PM_METHOD_NAME = "JPKITreeNode::getLastChild";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");

        if (children.size() == 0)
            throw new NoSuchElementException();

        int intLastIndex = children.size() - 1;

        String PS_JPKI_LOGMESSAGE1  = "JPKITreeNode::getLastChild: last index:";
        JpkiProgressDialog.getInstance().logInfo(PS_JPKI_LOGMESSAGE1 + intLastIndex,3);

        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");

        return (Asn1Node)children.get(intLastIndex);
    }
    /**
     * 親ノードの子から指定されたノードのインデックスを返します。対象がみつからない場合は -1 を返します。
     *
     */
    public final int getIndex(Asn1Node searchNode) {

        String PM_METHOD_NAME = "JPKITreeNode::getIndex: ";

        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + "start");

        int intIndex = 0;
        // Matches by reference (==), not equals, and returns the first matching position; null
        // input throws IllegalArgumentException.
        Enumeration enumChildren = children.elements();

        if (searchNode == null) {
            throw new IllegalArgumentException();

        }

        intIndex = 0;
        while(enumChildren.hasMoreElements()) {
            if( (Asn1Node)enumChildren.nextElement() == searchNode ){

                String PS_JPKI_LOGMESSAGE1 = "JPKITreeNode::getIndex:";
                JpkiProgressDialog.getInstance().logInfo(PS_JPKI_LOGMESSAGE1 + intIndex, 3);

                JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + "end");

                return intIndex;
            }
            intIndex = intIndex + 1;
        }
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + "abnormal end");

        return( -1 );
    }
    /**
     * 指定された子ノードを削除します。子でない場合は IllegalArgumentException。
     *
     */
    public final void remove(Asn1Node oldChild) {

        String PM_METHOD_NAME = "JPKITreeNode::remove";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");

        // getIndex confirms that oldChild is a direct child of this node; anything else throws
        // IllegalArgumentException.
        int intIndex = getIndex(oldChild);

        String PS_JPKI_LOGMESSAGE1  = "JPKITreeNode::remove: index:";
        app.nfc.JpkiUtil.logInt(PS_JPKI_LOGMESSAGE1,intIndex,JpkiProgressDialog.getInstance(),3);

        if (intIndex == -1)
            throw new IllegalArgumentException();

        // Asn1Node does not override equals, so Vector.remove also matches by reference here.
        children.remove(oldChild);
        // Clearing the link means a later add or insert will not try to remove the node from this
        // parent again.
        oldChild.parent = null;

        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");
    }
    /**
     * このノードのすべての子孫ノードの Enumeration を幅優先順で返します。
     *
     */
    public final Enumeration breadthFirstEnumeration() {

        String PM_METHOD_NAME = "JPKITreeNode::breadthFirstEnumeration";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");

        Vector vecChilds = new Vector();
        Asn1Node tnChild = null;

        // The loop re-reads the size on each pass, so children appended while scanning are visited
        // in turn, giving level order without this node itself: root children A and B, with C
        // under A, give A, B, C.
        vecChilds.addAll(children);

        for (int i = 0; i < vecChilds.size(); i++) {
            tnChild = (Asn1Node)vecChilds.get(i);
            vecChilds.addAll(tnChild.children);
        }
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");

        // The enumeration runs over a new Vector, so later changes to the tree do not show up in
        // it.
        return ( vecChilds.elements() );
    }
    /**
     * このノードが leaf の場合は true、leaf でない場合は false を返します。
     *
     */
    public final boolean isLeaf() {

        String PM_METHOD_NAME = "JPKITreeNode::isLeaf";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");

        // An empty constructed element, such as a zero-length SEQUENCE, parses to a leaf with null
        // data, and createDer then encodes it with length 0.
        boolean blRety = children.size() == 0;
        String PS_JPKI_LOGMESSAGE1  = "JPKITreeNode::isLeaf:";

        app.nfc.JpkiUtil.logBoolAndMessage(PS_JPKI_LOGMESSAGE1, blRety, JpkiProgressDialog.getInstance(), 3, PM_METHOD_NAME + ": end");

        return( blRety );
    }
    /**
     * 指定された表記の文字列のDerを構築する
     *
     */
    public final void setDataString( String value){

        String PM_METHOD_NAME = "JPKIASN1::setDataString";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");

        int intReturn = 0;
        try {
            // Tag 0x06 goes through JpkiUtil.oidStringToDer, 0x0C is encoded as UTF-8, and any
            // other tag uses the platform default charset.
            if( this.tag == 0x06 ){ // OIDの場合は、OIDに変換
                data = JpkiUtil.oidStringToDer( value );
            }
            else if( this.tag == 0x0C ){ // UTF-8の場合は、UTF-8にencode
                data = value.getBytes("UTF-8");

            }
            else{
                data = value.getBytes();
            }
        }catch (Exception e) {
            // On failure data keeps its previous value; intReturn is only logged and the caller is
            // not told.
            intReturn = -1;

            String PS_JPKI_LOGMESSAGE1  = "JPKIASN1::setDataString: ";
            PS_JPKI_LOGMESSAGE1 = PS_JPKI_LOGMESSAGE1 + "e.getMessage()"+ e.getMessage();
            JpkiProgressDialog.getInstance().logWarning(PS_JPKI_LOGMESSAGE1,3);
        }
        String PS_JPKI_LOGMESSAGE  = "JPKIASN1::setDataString:result:";
        JpkiProgressDialog.getInstance().logInfo(PS_JPKI_LOGMESSAGE + intReturn,3);

        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");
    }
    /**
     * わかりやすい表記の文字列を返す
     *
     */
    public final String toDataString(){

        String LM_METHOD_NAME = "JPKIASN1::toDataString:";
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " start");

        // Chooses the text form by the whole tag byte, so a tag carrying class or constructed bits
        // goes to the last branch.
        if( this.tag == 0x06 ){ // OIDの場合は、OIDに変換
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
            return JpkiUtil.derToOidString( this.data );
        }
        else if( this.tag == 0x0C ){ // UTF-8の場合は、UTF-8でdecode
            try{
                JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
                return new String(this.data,"UTF-8");
            }
            catch( Exception e ){
                JpkiProgressDialog.getInstance().logWarning(LM_METHOD_NAME +" e.getMessage() "+ e.getMessage(),3);
                JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME+" Abnormal end");
                return null;
            }
        }
        else if( this.tag == 0x01 ){ // BOOLの場合は、TRUE FALSE
            int intFor = 0;
            // Only the first content byte is read: 0x00 gives "FALSE" and any other value gives
            // "TRUE".
            String strBool = (this.data[intFor] == 0x00 ? "FALSE":"TRUE");
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
            return strBool;
        }
        else if( this.tag == 0x02 || this.tag == 0x03 ){ // INTEGERは各バイトの10進表記、BITSTRINGはnull
            if( this.tag == 0x02 ){
                int intFor;
                String strPayload = "";
                StringBuffer strPayload1 = new StringBuffer(strPayload);

                // Appends each byte's signed decimal value one after another, so bytes 0x01 0xFF
                // give "1-1".
                for( intFor=0; intFor<data.length; intFor++ ){
                    strPayload1.append(this.data[intFor]);
                }
                JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
                return strPayload1.toString();
            }
            else{
                JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end(null)");
                return null;
            }
        }
        else{
            if (data == null) {
                JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end(null)");
                return null;
            }
            int intFor;
            // Accepts only 0x20 to 0x7E and newline 0x0A; bytes of 0x80 and above are negative as
            // Java bytes and fail the < 0x20 test, so a tab or any non-ASCII byte makes the method
            // return null.
            for( intFor=0; intFor<data.length; intFor++ ){
                if( (this.data[intFor] > 0x7E || this.data[intFor] < 0x20 ) && this.data[intFor] != 0x0A ){
                    break;
                }
            }

            if( intFor < this.data.length ){
                // 表示できない文字を含む
                JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end(null)");
                return null;
            }

            String strPayload = new String(this.data);

            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
            return strPayload;
        }
    }
    /**
     * 16進数表現の文字列を返す
     *
     */
    public final String toDataHexString(){
        String LM_METHOD_NAME = "JPKIASN1::toDataHexString:";
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " start");
        StringBuffer buf = new StringBuffer();
        String strBuf = "";

        // Uses the same nibble conversion as byteArrayToHexString, applied to this node's data,
        // and returns null when data is null or empty.
        if (data != null) {
            for (int i = 0; i < data.length; ++i) {

                char ch = 0x00;
                int half = 0x00;

                half = (this.data[i] & 0xFF) / 16;
                ch = HEX_DIGITS[half];
                buf.append(ch);

                half = (this.data[i] & 0xFF) % 16;
                ch = HEX_DIGITS[half];
                buf.append(ch);
            }

            strBuf = buf.toString();
            if( strBuf.length() > 0 ){
                JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
                return( strBuf );
            }
        }
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end(null)");
        return( null );
    }

    /**
     * 指定されたノードがもつデータ
     *
     */
    public final byte[] createDataDer(){
        String LM_METHOD_NAME = "JPKIASN1::createDataDer:";
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " start");
        byte[] bytDer = null;
        Asn1Node astChild = null;
        // A leaf returns its data array itself, which may be null; a constructed node returns the
        // concatenated full encodings of its children.
        if(isLeaf()){
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
            return data;
        }
        else{
            for( int i=0; i<this.getChildCount(); i++){
                astChild = this.getChildAt(i);

                // bytDer starts as null, and derCombine treats null as empty on the first pass.
                bytDer = derCombine( bytDer , astChild.createDer() );
            }
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
            return bytDer;
        }
    }

    /**
     * Derを構築する
     */
    public final byte[] createDer(){
        String LM_METHOD_NAME = "JPKIASN1::createDer:";
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " start");

        byte[] bytDer = null;

        // The header array holds one tag byte plus the length octets from getLILength.
        int intLength= getDataLength();
        int intLI = getLILength(intLength);
        bytDer = new byte[intLI+1];

        bytDer[0] = this.tag; //タグの設定

        // Up to 127 is one length byte; above that comes 0x81 to 0x84 followed by that many
        // big-endian bytes, so length 300 (0x012C) is written as 82 01 2C.
        if( intLength >= 0x00 && intLength <= 0x7F ){ //長さの設定
            bytDer[1] = (byte) intLength;
        }else if( intLength > 0x7F && intLength <= 0xFF ){
            bytDer[1] = (byte) 0x81;
            bytDer[2] = (byte) intLength;
        }else if( intLength > 0xFF && intLength <= 0xFFFF ){
            bytDer[1] = (byte) 0x82;
            bytDer[2] = (byte) ( intLength >> 8 );
            bytDer[3] = (byte) intLength;
        }else if( intLength > 0xFFFF && intLength <= 0xFFFFFF ){
            bytDer[1] = (byte) 0x83;
            bytDer[2] = (byte) ( intLength >> 16 );
            bytDer[3] = (byte) ( intLength >> 8 );
            bytDer[4] = (byte) intLength;
        }else if( intLength > 0xFFFFFF && intLength <= Integer.MAX_VALUE ){
            bytDer[1] = (byte) 0x84;
            bytDer[2] = (byte) ( intLength >> 24 );
            bytDer[3] = (byte) ( intLength >> 16 );
            bytDer[4] = (byte) ( intLength >> 8 );
            bytDer[5] = (byte) intLength;
        }
        else{
            // Only a negative length gets here; getLILength then gave 0 and no header is produced.
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end(null)");

            return null;
        }

        // If createDataDer gives null, as for a leaf with no data, derCombine leaves just the
        // header.
        bytDer = derCombine( bytDer ,createDataDer() );

        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
        return bytDer;
    }
    /**
     * データ部の長さを返す（構造型の場合は子ノードのTLV長の合計）
     */
    public final int getDataLength(){
        String LM_METHOD_NAME = "JPKIASN1::getDataLength:";
        app.nfc.JpkiUtil.logAndGetLogger(LM_METHOD_NAME + " start").logInfo(LM_METHOD_NAME + " isLeaf:" + isLeaf(), 3);

        // A leaf's length is its data length, or 0 when data is null.
        if(isLeaf()){
            if( data != null ){
                JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
                return data.length;
            }
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end(0)");
            return 0;
        }

        int intLength = 0;
        for( int i=0; i<this.getChildCount(); i++){
            Asn1Node astChild = this.getChildAt(i);

            // 子ノードの長さ = タグ(1byte) + 長さ部 + データ部
            JpkiProgressDialog.getInstance().logVerbose("JPKIASN1::getLength: start");
            // Recurses into each child and adds its tag byte, its length octets and its content:
            // an INTEGER with 1 content byte plus an OCTET STRING with 200 give (1+1+1) +
            // (200+1+2) = 206.
            int intChildDataLength = astChild.getDataLength();
            int intLI = getLILength(intChildDataLength);
            JpkiProgressDialog.getInstance().logVerbose("JPKIASN1::getLength: end");

            intLength += intChildDataLength + 1 + intLI;
        }
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
        return intLength;
    }
    /**
     * タグ文字列を構築する
     */
    public final String getTagString(){

        String LM_METHOD_NAME = "JPKIASN1::getTagString:";
        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " start");

        String strRtn = "";

        // Any non-universal class is shown only by its low five bits, so 0xA0 gives "[0]" and 0xA3
        // gives "[3]".
        if( ( this.tag & 0xC0 ) != 0 ){// ユニバーサル以外のクラス
            JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");
            strRtn = "["+Integer.toString( this.tag & 0x1F )+"]";
            return strRtn;
        }

        // The constructed bit is masked off, so 0x30 and 0x10 both give "SEQUENCE" and 0x31 gives
        // "SET".
        switch( this.tag & 0x1F ){
            case 0x01:
                strRtn = "BOOLEAN";
                break;
            case 0x02:
                strRtn = "INTEGER";
                break;
            case 0x03:
                strRtn = "BITSTRING";
                break;
            case 0x04:
                strRtn = "OCTETSTRING";
                break;
            case 0x05:
                strRtn = "NULL";
                break;
            case 0x06:
                strRtn = "OBJECT_IDENTIFIER";
                break;
            case 0x07:
                strRtn = "OBJECT_DESCRIPTOR";
                break;
            case 0x08:
                strRtn = "EXTERNAL";
                break;
            case 0x09:
                strRtn = "REAL";
                break;
            case 0x0A:
                strRtn = "ENUMERATED";
                break;
            case 0x0C:
                strRtn = "UTF8STRING";
                break;
            case 0x10:
                strRtn = "SEQUENCE";
                break;
            case 0x11:
                strRtn = "SET";
                break;
            case 0x13:
                strRtn = "PRINTABLE_STRING";
                break;
            case 0x14:
                strRtn = "TELETEXSTRING";
                break;
            case 0x16:
                strRtn = "IA5STRING";
                break;
            case 0x17:
                strRtn = "UTCTIME";
                break;
            case 0x18:
                strRtn = "GENERALIZEDTIME";
                break;
            case 0x19:
                strRtn = "GRAPHIC_STRING";
                break;
            case 0x1A:
                strRtn = "VISIBLESTRING";
                break;
            case 0x1B:
                strRtn = "GENERAL_STRING";
                break;
            case 0x1C:
                strRtn = "UNIVERSAL_STRING";
                break;
            case 0x1E:
                strRtn = "BMPSTRING";
                break;
            default:
                strRtn = "UNKNOWN";
                break;
        }

        String PS_JPKI_LOGMESSAGE = "JPKIASN1::getTagString: strRtn:";

        PS_JPKI_LOGMESSAGE = PS_JPKI_LOGMESSAGE + strRtn;
        JpkiProgressDialog.getInstance().logInfo(PS_JPKI_LOGMESSAGE,3);

        JpkiProgressDialog.getInstance().logVerbose(LM_METHOD_NAME + " end");

        return strRtn;
    }
    /**
     * Derからデータ部を生成する
     *
     * @param w_der DER
     */
    private byte[] getData( byte[] w_der ) throws Exception {
        String PM_METHOD_NAME = "JPKIASN1::getData( byte[] der ): ";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + "start");

        String PS_JPKI_LOGMESSAGE1;
        // Fewer than 2 bytes leaves no room for a tag and a length, so totalLength 0 makes the
        // parent's loop stop.
        this.derLength = w_der.length;

        byte[] data = null;
        if ( w_der.length < 2 ) {
            this.totalLength = 0;
            PS_JPKI_LOGMESSAGE1  = "JPKIASN1::getData: end(null)";
            JpkiProgressDialog.getInstance().logVerbose( PS_JPKI_LOGMESSAGE1 );
            return null;
        }
        // Bit 0x80 clear is the short form, where the byte itself is the content length.
        if ( ( w_der[1] & 0x80 ) == 0 ) {

            // Zero length is a complete 2-byte element with no content: the parent advances 2
            // bytes and this node keeps null data.
            if( w_der[1] == 0x00 ){
                this.totalLength = 2;
                PS_JPKI_LOGMESSAGE1  = "JPKIASN1::getData: end(null)";
                JpkiProgressDialog.getInstance().logVerbose( PS_JPKI_LOGMESSAGE1 );
                return null;
            }
            this.contentLength = (int) w_der[1];
            this.totalLength = w_der[1] + 2;
            this.headerLength = 2;

        }else if( w_der[1] == (byte)0x80 ){ // byt== 0x80は任意の長さ
            this.totalLength = w_der.length;
            this.contentLength = w_der.length - 2;
            this.headerLength = 2;
        }else if( w_der[1] == (byte) 0x81 && w_der.length >= 3 ){
            this.contentLength = w_der[2] & 0xFF;
            this.totalLength = this.contentLength + 3;
            this.headerLength = 3;
        }else if( w_der[1] == (byte) 0x82 && w_der.length >= 4 ){
            this.contentLength = ((w_der[2] & 0xFF) << 8) + (w_der[3] & 0xFF);
            this.totalLength = this.contentLength + 4;
            this.headerLength = 4;
        }else if( w_der[1] == (byte) 0x83 && w_der.length >= 5 ){
            this.contentLength = ((w_der[2] & 0xFF) << 16) + ((w_der[3] & 0xFF) << 8) + (w_der[4] & 0xFF);
            this.totalLength = this.contentLength + 5;
            this.headerLength = 5;

        }else if( w_der[1] == (byte) 0x84 && w_der.length >= 6 ) {
            // Four length bytes with the top bit set make contentLength negative, and the check
            // below catches this.
            this.contentLength = ((w_der[2] & 0xFF) << 24) + ((w_der[3] & 0xFF) << 16) + ((w_der[4] & 0xFF) << 8) + (w_der[5] & 0xFF);
            this.totalLength = this.contentLength + 6;
            this.headerLength = 6;

        }

        PS_JPKI_LOGMESSAGE1 = "JPKIASN1::getData: headsize:"+this.headerLength;
        JpkiProgressDialog.getInstance().logInfo(PS_JPKI_LOGMESSAGE1,3);

        PS_JPKI_LOGMESSAGE1  = "JPKIASN1::getData: derlen:"+this.derLength;
        JpkiProgressDialog.getInstance().logInfo(PS_JPKI_LOGMESSAGE1,3);

        PS_JPKI_LOGMESSAGE1  = "JPKIASN1::getData: derlen:"+this.totalLength;
        JpkiProgressDialog.getInstance().logInfo(PS_JPKI_LOGMESSAGE1,3);

        // headerLength 0 means no branch matched, such as 0x85 or missing length bytes; a
        // totalLength that overflows goes negative, and a totalLength above derLength means the
        // content would run past the input.
        if(this.headerLength == 0 || this.contentLength < 0 || this.totalLength < 0 || this.derLength < this.totalLength ) {
            this.totalLength = 0;
            PS_JPKI_LOGMESSAGE1  = "JPKIASN1::getData: end(null)";
            JpkiProgressDialog.getInstance().logVerbose(PS_JPKI_LOGMESSAGE1);

            return null;
        }

        JpkiProgressDialog.getInstance().logVerbose("JPKIASN1::getData: end");

        // Only this element's content is copied; any sibling bytes after it in w_der are left out.
        data = substring(w_der, this.headerLength, this.contentLength);

        return data;
    }

    /**
     * このノードが構造型か否か
     *
     * @return boolean true: 構造型
     */
    final private boolean isStructure() {
        String PM_METHOD_NAME = "JPKIASN1::isStructure: ";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + "start");
        // Bit 0x20 is set for constructed encodings such as 0x30 SEQUENCE, 0x31 SET and 0xA0
        // context-specific [0].
        if( ( this.tag & (byte) 0x20 ) != 0 ){
            boolean blRety = true;
            JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + "end(true)");
            return blRety;
        }
        boolean blRety = false;
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + "end(false)");
        return blRety;
    }

    /**
     * 次の兄弟ノードを取得する
     */
    public final Asn1Node getNextSibling() {
        String PM_METHOD_NAME = "JPKITreeNode::getNextSibling";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");
        Asn1Node sibling = null;

        if (parent != null) {
            int intIndex = parent.getIndex(this);

            // Returns null when there is no parent or this node is its parent's last child.
            if ( (intIndex >= 0) && (intIndex < parent.getChildCount()-1)) {

                String PS_JPKI_LOGMESSAGE1  = PM_METHOD_NAME + ": this node:";
                JpkiProgressDialog logger = app.nfc.JpkiUtil.logAndGet(PS_JPKI_LOGMESSAGE1,intIndex,JpkiProgressDialog.getInstance(),3);

                PS_JPKI_LOGMESSAGE1  = PM_METHOD_NAME + ": next sibling:"+(intIndex+1);

                logger.logInfo(PS_JPKI_LOGMESSAGE1,3);

                sibling = parent.getChildAt(intIndex + 1);
            }
        }
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");
        return sibling;
    }

    /**
     * 前の兄弟ノードを取得する
     */
    public final Asn1Node getPreviousSibling() {
        String PM_METHOD_NAME = "JPKITreeNode::getPreviousSibling";
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": start");
        Asn1Node sibling = null;

        if (parent != null) {
            int intIndex = parent.getIndex(this);

            // Returns null when there is no parent or this node is its parent's first child.
            if ( (intIndex > 0) && (intIndex < parent.getChildCount() ) ){

                String PS_JPKI_LOGMESSAGE1  = PM_METHOD_NAME + ": this node:";
                JpkiProgressDialog logger = app.nfc.JpkiUtil.logAndGet(PS_JPKI_LOGMESSAGE1,intIndex,JpkiProgressDialog.getInstance(),3);

                PS_JPKI_LOGMESSAGE1  = PM_METHOD_NAME + ": previous sibling:"+(intIndex-1);
                logger.logInfo(PS_JPKI_LOGMESSAGE1,3);

                sibling = parent.getChildAt(intIndex - 1);
            }
        }
        JpkiProgressDialog.getInstance().logVerbose(PM_METHOD_NAME + ": end");
        return sibling;
    }

}
