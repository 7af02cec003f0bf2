/*
 * Tracks the chain of currently open XML elements as a stack of parts, each holding an element
 * name, its attributes and a recorded location value. Callers push with addElement, record a
 * location on the innermost part with registerTopElementIndexes, and later get it back from pop.
 * apply checks the current chain against an XPath, first by length and then part by part. Text
 * content is stored alongside, replaced by an error message when it is too long.
 */
package com.qualara.ac.output.xmlhelper.sax.impl.path;

import com.qualara.ac.output.xmlhelper.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.exception.XMLErrorCodeType;
import com.qualara.ac.output.xmlhelper.xpath.AttributePart;
import com.qualara.ac.output.xmlhelper.xpath.ElementPart;
import com.qualara.ac.output.xmlhelper.xpath.XPath;
import com.qualara.ac.output.xmlhelper.xpath.XPathPart;

import java.util.Map;
import java.util.Stack;

@Copyright
public class ElementPath {
    // 帰属するパーツリスト
    private Stack<ElementPathPart> parts = new Stack<ElementPathPart>();
    /**
     * Holds the last value passed to setTextContent; pop does not clear it.
     */
    private String textContent;

    /**
     * 帰属する要素を追加します。
     * 
     * @param localName ローカル要素名
     * @param attrs 属性定義
     */
    public void addElement(String localName, Map<String, String> attrs) {
        ElementPathPart newPart = new ElementPathPart(localName);
        newPart.setAttrs(attrs);
        parts.add(newPart);
    }

    /**
     * 最下位の要素を削除します。
     */
    public int pop() {
        // Stack.pop throws EmptyStackException when no element is open.
        ElementPathPart removed = parts.pop();
        return removed.getMethodStackTopLocation();
    }

    /**
     * 最下位のパーツの位置を取得します。
     * 
     * @return 最下位のパーツ位置
     */
    public int getTopLocation() {
        // Reads the same part as peek; on an empty stack get(-1) throws
        // ArrayIndexOutOfBoundsException.
        return parts.get(parts.size() - 1).getMethodStackTopLocation();
    }

    /**
     * 指定のXPathと一致するかどうかを確認します。
     * 
     * @param path XPath条件
     * @return 一致する場合はtrue
     */
    public boolean apply(XPath path) {

        // 属性、またはTextContentを指定している場合は条件のPart数は自分自分のエレメントより一つ下である必要がある。
        if (path.isAttritute() || path.isTextContent()) {
            // An attribute or text XPath carries one extra trailing part, and the loop below
            // covers only the open elements.
            if (this.parts.size() != path.getPartCount() - 1) {
                return false;
            }
        }
        else {
            // 他の|:xx等の特殊系は一旦保留
            if (this.parts.size() != path.getPartCount()) {
                return false;
            }
        }

        // 一致確認
        for (int i = 0; i < this.parts.size(); i++) {
            // Element i of the stack, root first, is compared with XPath part i.
            XPathPart part = path.getPart(i);
            if (part instanceof ElementPart) {
                if (!((ElementPart) part).isMatch(this.parts.get(i).getPart(), this.parts.get(i).getAttrs())) {
                    return false;
                }
            }
            else if (part instanceof AttributePart){
                // 自要素に該当する属性がない場合はマッチしないとみなす。
                if(this.topAttributes().get(((AttributePart)part).getAttributeName()) == null)
                {
                    // Whatever i is, only the innermost element's attributes are checked, and only
                    // for the presence of the name, not its value.
                    return false;
                }
            }
            else if (!this.parts.get(i).getPart().equals(part.getPart())){
                // Any other part kind must match the element name by exact string equality.
                return false;
            }
        }

        return true;
    }

    /**
     * 最下位の属性を取得します。
     * 
     * @return 属性ハッシュマップ
     */
    public Map<String, String> topAttributes() {
        // Throws EmptyStackException when no element is open.
        return this.parts.peek().getAttrs();
    }

    /**
     * Stores start on the innermost part so that the pop for this element returns it.
     */
    public void registerTopElementIndexes(int start) {
        ElementPathPart top = this.parts.peek();
        top.setMethodStackTopLocation(start);
    }

    /**
     * パス構成要素数を取得します。
     * 
     * @return パス構成要素数
     */
    public int getLength() {
        return parts.size();
    }

    /**
     * TextContentを取得します。
     * @return TextContent
     */
    public String getTextContent() {
        return this.textContent;
    }

    /**
     * TextContentを設定します。
     * @param textContent テキストコンテンツ
     */
    public void setTextContent(String textContent) {
        // The limit is 131072 characters, counted after trimming, but shorter text is stored
        // untrimmed.
        if (textContent.trim().length() > 128 * 1024) {
            String msg = "Field: " + this.toString() + " has a size of " + Integer.toString(textContent.trim().length())
                    + ".  "
                    + XMLErrorCodeType.XML_OVER_LARGE_TEXT_CONTENT.getErrorMessage();
            this.textContent = msg;
        }
        else {
            this.textContent = textContent;
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (ElementPathPart part : parts) {
            // Stack iterates root first, so each part's text is prefixed with a slash in
            // document-nesting order.
            result.append("/").append(part.toString());
        }
        return result.toString();
    }

}
