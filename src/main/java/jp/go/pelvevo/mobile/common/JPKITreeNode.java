/*
 * Keeps a mutable tree in which every node holds an optional payload object, a link to its parent
 * and an ordered Vector of children. add and insert detach a child from its former parent before
 * attaching it, and remove clears the child's back link, so mParent and the parent's list change
 * together. Navigation methods (level, siblings, index lookup, breadth-first listing) only read
 * those links and lists. Most calls write start and end entries through the shared JPKILog
 * instance.
 */
package jp.go.pelvevo.mobile.common;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * ツリー構造のノード
 */
public class JPKITreeNode {

    //クラス固有のエラーコード
    private static final int CLASS_ERR_CODE = 120;

    //親
    private JPKITreeNode mParent                = null;

    //子
    private Vector<JPKITreeNode> mChildren      = new Vector<JPKITreeNode>();

    //データ
    private Object mUserObject                  = null;

    //子ノードを許可
    private boolean mAllowsChildren             = true;

    /**
     * コンストラクタ
     */
    public JPKITreeNode(){
    }

    /**
     * @param userObject データ
     */
    public JPKITreeNode(Object userObject){
        // Children are allowed by default, and the payload may be null.
        this.mUserObject = userObject;
    }

    /**
     * @param userObject データ
     * @param allowsChildren 子ノードを許可するか
     */
    public JPKITreeNode(Object userObject, boolean allowsChildren){
        // With allowsChildren false, add and insert refuse every child, so the list stays empty
        // while lookups and isLeaf still work on it.
        this.mUserObject = userObject;
        this.mAllowsChildren = allowsChildren;
    }

    /**
     * Vectorの末尾にJPKITreeNodeを追加
     * @param newChild 追加対象
     * @throws IllegalArgumentException　引数がnullの場合例外発行
     * @throws IllegalStateException  子ノードを許可していない場合例外発行
     */
    public void add(JPKITreeNode newChild)
            throws IllegalArgumentException,
            IllegalStateException{

        // Unlike insert, add does not call isNodeAncestor before attaching the node.
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::add: start");

        // The null test comes before the mAllowsChildren test, so null always gives
        // IllegalArgumentException, even on a node that refuses children.
        if(newChild == null){
            throw new IllegalArgumentException();
        }

        if(mAllowsChildren == false){
            throw new IllegalStateException();
        }

        //すでに親を持っていたら親から削除する
        JPKITreeNode parent = newChild.getParent();
        // If newChild is already a child of this node, it is removed here and appended again, so
        // re-adding an existing child moves it to the end instead of duplicating it.
        if(parent != null){
            parent.remove(newChild);
            JPKILog.getInstance().outputMethodInfo("JPKITreeNode::add: remove from old parent");
        }

        // The parent link is set before the append, keeping the child's mParent and this node's
        // list in step.
        newChild.setParent(this);
        mChildren.add(newChild);

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::add: end");
    }

    /**
     *  ノードを幅優先順に列挙します。
     *  ノードの現在のすべての子を列挙し、
     *  次に各子ノードの子を列挙し、
     *  以下これを繰り返します。
     *  1つのノードにつき1列挙
     */
    public Enumeration breadthFirstEnumeration(){
        // Returns a snapshot built in a fresh Vector, so later tree edits do not change the
        // Enumeration, and this node itself is not among the results.
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::breadthFirstEnumeration: start");

        Vector<JPKITreeNode> result = new Vector<JPKITreeNode>();

        //直下の子ノードを入れる
        result.addAll(mChildren);

        // After all direct children, each listed node's children follow in turn, level by level.
        // Example: children A and B, A has A1, A1 has A11, B has B1, giving A, B, A1, B1, A11.
        for(int i = 0; i < result.size(); i++){
            // result grows while it is scanned, and the bound result.size() is read again on each
            // pass, so nodes appended in earlier passes are visited too.
            JPKITreeNode child = result.get(i);
            result.addAll(child.mChildren);
        }

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::breadthFirstEnumeration: end");
        return result.elements();
    }

    /**
     * Vectorで保持している子ノードを返す
     * @param index インデックス
     * @return 子ノードオブジェクト
     * @throws ArrayIndexOutOfBoundsException 範囲外アクセス
     */
    public JPKITreeNode getChildAt(int index)
            throws ArrayIndexOutOfBoundsException{
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getChildAt: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::getChildAt: index:" + index);

        // Rejects negative indexes and any index at or past the child count. For example, with 3
        // children only 0 to 2 are valid.
        if(index < 0 || index >= mChildren.size()){
            throw new ArrayIndexOutOfBoundsException();
        }

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getChildAt: end");
        return mChildren.get(index);
    }

    /**
     *  このノードの子の数を返します。
     *  このノードが子を持ちえない場合、0を返します。
     */
    public int getChildCount(){
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getChildCount: start");

        int count = mChildren.size();

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::getChildCount:" + count);
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getChildCount: end");

        return count;
    }

    /**
     * このノードの最初の子を返します。
     * このノードが子を持ちえない場合や、
     * 現在どの子も持っていない場合には例外を投げます。
     */
    public JPKITreeNode getFirstChild()
            throws NoSuchElementException{

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getFirstChild: start");

        // An empty list, which is always the case on a node that refuses children, raises
        // NoSuchElementException instead of returning null.
        if(getChildCount() == 0){
            throw new NoSuchElementException();
        }

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getFirstChild: end");
        return mChildren.get(0);
    }

    /**
     * 指定された子ノードのインデックスを返します。
     * もし引数aChildがこのノードの子でない場合、-1を返します。
     * @param aChild 子ノード
     * @return インデックス
     * @throws IllegalArgumentException 引数がnullの場合例外発行
     */
    public int getIndex(JPKITreeNode aChild)
            throws IllegalArgumentException{

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getIndex: start");

        if(aChild == null){
            throw new IllegalArgumentException();
        }

        int count = 0;
        // Matching is by identity (==), not equals, so a distinct node is reported as -1 even if
        // it looks the same.
        for(JPKITreeNode child : mChildren){
            if(child == aChild){
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::getIndex:" + count);
                JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getIndex: end");
                return count;
            }
            count++;
        }

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getIndex: abnormal end");

        return -1;
    }

    /**
     *  このノードの最後の子を返します。
     *  このノードが子を許可しない場合や、
     *  現在どの子も持っていない場合には例外を投げます。
     */
    public JPKITreeNode getLastChild()
            throws NoSuchElementException{

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getLastChild: start");

        if(mChildren.size() == 0){
            throw new NoSuchElementException();
        }

        // Index of the last child, for example 2 when there are 3 children.
        int count = mChildren.size() - 1;
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::getLastChild: last index:" + count);
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getLastChild: end");

        return mChildren.get(count);
    }

    /**
     *  このノードのレベルを返します。
     *  ルートレベルは0です。
     */
    public int getLevel(){
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getLevel: start");

        int level = 0;
        JPKITreeNode parent = mParent;
        // Counts parent links up to the root. A root gives 0, its child 1 and a grandchild 2.
        while(parent != null){
            level++;
            parent = parent.getParent();
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::getLevel: level:" + level);
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getLevel: end");

        return level;
    }

    /**
     *  このノードの次の兄弟を取得します。
     *  このノードの次の兄弟が存在しない場合、
     *  このノードが親を持っていない場合、
     *  このノードの親が関知していないノードの場合にはnullを返します。
     */
    public JPKITreeNode getNextSibling(){
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getNextSibling: start");

        JPKITreeNode parent = mParent;
        JPKITreeNode nextSibling = null;

        if( parent != null){
            int index = parent.getIndex(this);
            // index is -1 when the parent's list does not hold this node, and the upper bound
            // excludes the last child. For example, with 3 children only positions 0 and 1 have a
            // next sibling.
            if(index >= 0 && index < parent.getChildCount() - 1){
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::getNextSibling: this node:" + index);
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::getNextSibling: next sibling:" + (index + 1));
                nextSibling = parent.getChildAt(index + 1);
            }
        }

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getNextSibling: end");
        return nextSibling;
    }

    /**
     *  親ノードを返します。
     */
    public JPKITreeNode getParent(){
        return mParent;
    }

    /**
     *  このノードの前の兄弟を取得します。
     *  このノードの前の兄弟が存在しない場合、
     *  このノードが親を持っていない場合、
     *  このノードの親が関知していないノードの場合にはnullを返します。
     */
    public JPKITreeNode getPreviousSibling(){

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getPreviousSibling: start");

        JPKITreeNode parent = mParent;
        JPKITreeNode previousSibling = null;

        if( parent != null){
            int index = parent.getIndex(this);
            // index > 0 excludes both the first child and the -1 not-found case. For example, a
            // child at index 2 gets the child at index 1.
            if(index > 0 && index < parent.getChildCount()){
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::getPreviousSibling: this node:" + index);
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::getPreviousSibling: previous sibling:" + (index - 1));
                previousSibling = parent.getChildAt(index - 1);
            }
        }

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::getPreviousSibling: end");
        return previousSibling;
    }

    /**
     * ユーザーオブジェクトを返す
     * @return ユーザーオブジェクト
     */
    public Object getUserObject(){
        return mUserObject;
    }

    /**
     * このノードの子として、引数newChildを子要素（mChildren)にインデックス引数childIndexで挿入
     * @param newChild 子ノード
     * @param childIndex 子ノードを挿入したいインデックス
     * @throws ArrayIndexOutOfBoundsException 範囲外アクセス
     * @throws IllegalArgumentException 引数がnull又は引数がこのノード自身か祖先の場合
     * @throws IllegalStateException 子ノードを許可していない場合
     */
    public void insert(JPKITreeNode newChild,
                        int childIndex)
            throws ArrayIndexOutOfBoundsException,
            IllegalArgumentException,
            IllegalStateException{

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::insert: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::insert: childIndex:" + childIndex);

        // childIndex may equal the current count, which appends. The checks run in the order
        // range, argument, state, so the exception type depends on which check fails first.
        if((childIndex < 0) || (childIndex > getChildCount())){
            throw new ArrayIndexOutOfBoundsException();
        }else if((newChild == null) || isNodeAncestor(newChild)){
            // Reached when newChild is null, this node itself or one of its ancestors. Attaching
            // such a node would make this node a descendant of itself.
            throw new IllegalArgumentException();
        }else if(mAllowsChildren == false){
            throw new IllegalStateException();
        }

        //すでに親を持っていたら親から削除する
        JPKITreeNode parent = newChild.getParent();
        // Detaching first also covers moving a node within this same parent. Indexes past the old
        // position then refer to the list after the removal.
        if(parent != null){
            parent.remove(newChild);
        }

        // Moving an own child to the end: the list shrank by one during the removal above.
        if(childIndex > mChildren.size()){
            // For example, with children A, B, C, insert(A, 3) passes the range check, the removal
            // leaves B, C, and the index becomes 2, giving B, C, A.
            childIndex = mChildren.size();
        }

        newChild.setParent(this);
        mChildren.add(childIndex, newChild);

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::insert: end");
    }

    /**
     * 子要素（mChildren）が0の場合、trueが返る
     * @return 子要素（mChildren）が0の場合true
     */
    public boolean isLeaf(){
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::isLeaf: start");

        boolean ret ;
        // Only the current list is checked, not mAllowsChildren, so a node that refuses children
        // always counts as a leaf.
        if(mChildren.size() == 0){
            ret = true;
        }else{
            ret = false;
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::isLeaf:" + ret);
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::isLeaf: end");
        return ret;
    }

    /**
     * 指定されたインデックスの子要素（mChildren）を削除する。
     * @param childIndex 子要素を削除したいインデックス
     * @throws ArrayIndexOutOfBoundsException 範囲外アクセス
     */
    public void remove(int childIndex)
            throws ArrayIndexOutOfBoundsException{

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::remove: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::remove: childIndex:" + childIndex);

        if(childIndex < 0 || childIndex >= getChildCount()){
            throw new ArrayIndexOutOfBoundsException();
        }

        JPKITreeNode child = mChildren.get(childIndex);

        mChildren.remove(childIndex);
        // The removed child keeps its own subtree; only its link to this node is cleared.
        child.setParent(null);

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::remove: end");
    }

    /**
     * 指定された子要素（mChildren）を削除する。
     * @param aChild 削除対象の子要素
     * @throws IllegalArgumentException 引数がnull又は子要素でない場合例外発行
     */
    public void remove(JPKITreeNode aChild)
            throws IllegalArgumentException{
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::remove: start");

        int index = getIndex(aChild);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::remove: index:" + index);

        // A node that is not in this list, for example a child of another node, is rejected and
        // both nodes are left unchanged.
        if((aChild == null) || (index == -1)){
            throw new IllegalArgumentException();
        }

        // Vector.remove(Object) matches with equals while getIndex matched by identity.
        // JPKITreeNode does not override equals, so both find the same node.
        mChildren.remove(aChild);
        aChild.setParent(null);

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::remove: end");
    }

    /**
     * ユーザーオブジェクトを設定する
     * @param userObject ユーザーオブジェクト
     */
    public void setUserObject(Object userObject){
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::setUserObject: start");
        this.mUserObject = userObject;
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::setUserObject: end");
    }

    /**
     * 親ノードを設定する。
     * @param newParent　親ノード
     */
    private void setParent(JPKITreeNode newParent){
        // Private, so the parent link changes only through add, insert and the two remove methods,
        // which keep it consistent with the parent's child list.
        this.mParent = newParent;
    }

    /**
     * 指定ノードがこのノード自身又はその祖先であるか否かを返す
     * @param anotherNode 判定対象のノード
     * @return このノード自身又は祖先であればtrue
     */
    public boolean isNodeAncestor(JPKITreeNode anotherNode){

        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::isNodeAncestor: start");

        // A null argument yields false instead of an exception.
        if(anotherNode == null){
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::isNodeAncestor:false");
            JPKILog.getInstance().outputMethodInfo("JPKITreeNode::isNodeAncestor: end");
            return false;
        }

        // The walk starts at this node, not its parent, so a node counts as its own ancestor. For
        // root R with child C, C.isNodeAncestor(R) and C.isNodeAncestor(C) are true, and
        // R.isNodeAncestor(C) is false.
        JPKITreeNode ancestor = this;

        do{
            if(ancestor == anotherNode){
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::isNodeAncestor:true");
                JPKILog.getInstance().outputMethodInfo("JPKITreeNode::isNodeAncestor: end");
                return true;
            }
            ancestor = ancestor.getParent();
        }while(ancestor != null);

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,"JPKITreeNode::isNodeAncestor:false");
        JPKILog.getInstance().outputMethodInfo("JPKITreeNode::isNodeAncestor: end");
        return false;
    }
}
