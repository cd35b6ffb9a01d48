/*
 * Builds OCSP request objects from three DER inputs (a CA certificate, a target certificate and a
 * signature), and also offers helpers for hashing, reading and writing DER files, hex formatting,
 * dumping ASN.1 trees and reading short unsigned integers. createOCSPRequest parses the inputs,
 * checks the arguments and builds a CertID from a fixed SHA-1 algorithm identifier, an issuer-name
 * hash, a key hash and a serial number. It wraps the CertID with per-request extensions into a
 * request list, then adds a requestor name and request extensions to a TBS request. Finally it
 * attaches an optional signature and the nonce. createHashData supplies both hashes. Failures
 * while building a request are thrown as JPKIMobileException, while most helpers only log and
 * return null or nothing.
 */
package jp.go.pelvevo.mobile.ucs;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import jp.go.pelvevo.mobile.common.JPKIASN1;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.R;

/** 
 * OCSPに対するユーティリティクラス
 *
 */
public class JPKIOCSPUtil {
    /**
     * Class code passed to every JPKIMobileException thrown here; the number after it (1 to 12)
     * tells which check or step failed.
     */
    private final static int CLASS_ERR_CODE = 69;

    /** 
     * OCSPリクエストを作成 
     * 
     * @param    cacert    CA証明書のDERエンコード
     * @param    source    対象となる署名証明書のDERエンコード
     * @param    exsig    電子署名のDERエンコード
     * @param    hashtype    電子署名に使用されたダイジェストアルゴリズム    
     *              （0:SHA1、2:SHA256、1:MD5）
     * @param    certtype    対象となる署名証明書の種類    
     *              （1:IssuerKeyHash、2:SubjectPublicKeyHash）
     * @param    mode    POフラグ
     * @return    OCSPリクエスト   
    */
    public static JPKIOCSPRequest createOCSPRequest
            (byte[] cacert, byte[] source, byte[] exsig, long hashtype, long certtype, JPKIGovPostVerify mode)
                    throws Exception {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: start");
        
        JPKIOCSPRequest ocspRequest = null; 
        JPKICertificateField cacertfield = null;
        JPKICertificateField sourcecertfield = null;
        JPKICertificateField exsigfield = null;
        // Parsing runs before the argument checks below, so any exception from building the three
        // field objects is reported as sub-code 1 before those checks are reached.
        try{
            ocspRequest = new JPKIOCSPRequest();
            
            // DER形式のデータからフィールドに展開する
            cacertfield = new JPKICertificateField(cacert);
            sourcecertfield = new JPKICertificateField(source);
            exsigfield = new JPKICertificateField(exsig);
        }catch(Exception e){
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. " + e);
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: Abnormal end");
                    
            // The message text is read from the current activity's string resources; the caught
            // exception itself is only written to the log.
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, CLASS_ERR_CODE, 1,      
                    JPKIBaseActivity.getCurrentActivity().getString(R.string.cvs_failed_create_req));

        }
            
        //引数のチェック（nullもしくは0の場合は例外とする）
        if (cacert == null || (cacert != null && cacert.length == 0)){
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. 1");
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: Abnormal end");

            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, 
                    CLASS_ERR_CODE, 2, JPKIBaseActivity.getCurrentActivity().getString(R.string.cvs_failed_create_req));
        }
            
        // Only 0 (SHA-1), 1 (MD5) and 2 (SHA-256) are accepted, the same codes createHashData
        // understands; any other value gives sub-code 3.
        if ((hashtype != 0L) 
                && (hashtype != 2L)
                && (hashtype != 1L)) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. 2");
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: Abnormal end");

            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, 
                    CLASS_ERR_CODE, 3, JPKIBaseActivity.getCurrentActivity().getString(R.string.cvs_failed_create_req));
        }
        // Only 1 (IssuerKeyHash) and 2 (SubjectPublicKeyHash) are accepted; any other value gives
        // sub-code 4.
        if ((certtype != 1L)
                && (certtype != 2L)) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. 3");
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: Abnormal end");

            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, 
                    CLASS_ERR_CODE, 4, JPKIBaseActivity.getCurrentActivity().getString(R.string.cvs_failed_create_req));
        }
            
        // The source bytes are checked only for type 2, because only that branch reads the public
        // key from the source certificate. Null is tested before length so that reading the length
        // cannot fail; null gives sub-code 6 and empty gives sub-code 5.
        if (certtype == 2L) {
            if (source == null){
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. 5");
                JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: Abnormal end");

                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, 
                        CLASS_ERR_CODE, 6, JPKIBaseActivity.getCurrentActivity().getString(R.string.cvs_failed_create_req));
            }
            if (source.length == 0){
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. 4");
                JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: Abnormal end");

                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, 
                        CLASS_ERR_CODE, 5, JPKIBaseActivity.getCurrentActivity().getString(R.string.cvs_failed_create_req));
            }
        }

        // IssuerKeyHashの場合、ハッシュアルゴリズムはSHA1もしくはSHA256のみ
        if (certtype == 1L && hashtype != 0L && hashtype != 2L) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::createOCSPRequest: create ocspRequest error. unknown hash algorithm");
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: Abnormal end");

            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, 
                    CLASS_ERR_CODE, 7, JPKIBaseActivity.getCurrentActivity().getString(R.string.cvs_failed_create_req));
        }
        
        //オブジェクト文字列のセットと保持
        String objstr = new String("1.3.14.3.2.26");
        // The well-known SHA-1 object identifier, so the CertID always declares SHA-1 whatever
        // hashtype is; hashtype affects the request only through the optional signature.
        JPKIObjectIdentifier obj = new JPKIObjectIdentifier(); 
        obj.setDataString(objstr);
            
        //AlgorithmIdentifierノードのセットと保持（SHA1固定）
        JPKIAlgorithmIdentifier alg = new JPKIAlgorithmIdentifier();
        alg.setAlgorithm(obj);
        // A NULL node is added after the algorithm OID as its parameters.
        alg.addNullNode();
            
        //CertIDノードの作成とセット
        JPKICertID certid = new JPKICertID();
        certid.setHashAlgorithm(alg);
            
            
        //CA証明書のissueNameのハッシュデータを作成して、certidに保持
        CertificateFactory certf = CertificateFactory.getInstance("X.509");
        // The CA certificate is parsed a second time with the standard X.509 factory so that its
        // issuer principal can be read; a parse failure gives sub-code 8.
        ByteArrayInputStream bais = new ByteArrayInputStream(cacert);
        X509Certificate cacert_data = null;
        try{
            cacert_data = (X509Certificate) certf.generateCertificate(bais);
        } catch (CertificateException s){
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::createOCSPRequest: Encodeing of CACertificate is Invalid.");
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::createOCSPRequest: create ocspRequest IssuerNameHash error.");
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: Abnormal end");

            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, 
                    CLASS_ERR_CODE, 8, JPKIBaseActivity.getCurrentActivity().getString(R.string.cvs_failed_create_req));
        }

        // The DER encoding of the CA certificate's issuer name, not its subject, is hashed with
        // SHA-1 (type 0). The hash is 20 bytes, matching the declared algorithm.
        byte[] data = cacert_data.getIssuerX500Principal().getEncoded();
        JPKIOctetString issueNameHash = createHashData(data, 0);
        certid.setIssuerNameHash(issueNameHash);
            
        //IssuerKeyHashをcertidにセット
        //IssuerKeyHashの作成方法（2つ）
        //certtypeが2(SubjectPublicKeyHash)だった場合、sourceのSubjectPublicKeyからcreateHashDataにてハッシュを算出する
        //certtypeが1(IssuerKeyHash)だった場合、CA証明書のAuthKeyIdentifer.keyIdentifierをそのまま使用する
        if (certtype == 1L) {
            // For type 1 the key hash comes from the authority key identifier node in the CA
            // certificate; if that node is missing, sub-code 9 is thrown.
            JPKIASN1 authkeynode = cacertfield.findAuthKey();
            if(authkeynode == null){
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPUtil::createOCSPRequest: create ocspRequest IssuerKeyHash error.");
                JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: Abnormal end");

                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, 
                        CLASS_ERR_CODE, 9, JPKIBaseActivity.getCurrentActivity().getString(R.string.cvs_failed_create_req));
            }

            // The first four bytes of the node's DER encoding are skipped and the rest is stored
            // unhashed. For example, a 26-byte encoding gives a 22-byte key hash. An encoding
            // shorter than four bytes would make the array size negative.
            byte[] temp = authkeynode.createDataDer();
            byte[] data2 = new byte[temp.length - 4];
            System.arraycopy(temp, 4, data2,0, temp.length - 4);
            JPKIOctetString issueKeyHash = new JPKIOctetString();
            issueKeyHash.setData(data2);
            certid.setIssuerKeyHash(issueKeyHash);
        } else{
            // For type 2 the public key node of the source certificate is used; if it is missing,
            // sub-code 10 is thrown.
            JPKIASN1 subpublickeynode = sourcecertfield.findSujectPublicKey();
            if(subpublickeynode == null){
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPUtil::createOCSPRequest: create ocspRequest IssuerKeyHash error.");
                JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: Abnormal end");

                throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.CVS_FAILED_CREATE_REQ, 
                        CLASS_ERR_CODE, 10, JPKIBaseActivity.getCurrentActivity().getString(R.string.cvs_failed_create_req));
            }

            // Only the first byte of the subject public key node's encoding is dropped, and the
            // remainder is hashed with SHA-1, matching the CertID hash algorithm. For example, 271
            // bytes are hashed as 270, giving 20 bytes.
            byte[] temp2 = subpublickeynode.createDataDer();
            byte[] data3 = new byte[temp2.length - 1];
            System.arraycopy(temp2, 1, data3,0,temp2.length - 1);
            certid.setIssuerKeyHash(createHashData(data3, 0L));
        }
            
        //cacertのシリアルナンバーをcertidにセット
        JPKIASN1 serialnumbernode = cacertfield.findSerialNumber();
        // The serial number is taken from the CA certificate's fields, and the node's full DER is
        // given to JPKISerialNumber.
        JPKISerialNumber srln= new JPKISerialNumber(serialnumbernode.createDer());
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKIOCSPUtil::createOCSPRequest: serialNumber:" + srln.toDataString());
        certid.setSerialNumber(srln);
            
        //singleRequestExtensionsのセット
        JPKISingleRequestExtensions singleRequestExtensions = new JPKISingleRequestExtensions();
        // Both raw DER arrays are passed through unchanged to build the per-request extensions.
        singleRequestExtensions.creatSingleRequestExtensions(source, cacert);
            
        //TBSRequest.requestList.sequenceノードの作成とセット
        JPKIASN1 sequencenode = new JPKIASN1();
        // Tag 48 (0x30) is the ASN.1 universal constructed SEQUENCE tag.
        sequencenode.setTag((byte) 48);
                          
        //作成したcertidノードをsequenceノードに追加
        sequencenode.add(certid);
        // Children are written in the order added, so the CertID must come before the extensions
        // inside this SEQUENCE.
        sequencenode.add(singleRequestExtensions);
            
        //TBSRequest.requestList.requestノードの作成
        JPKIASN1 requestlistnode = new JPKIASN1();
        // This outer SEQUENCE forms the request list; it holds the single request built above.
        requestlistnode.setTag((byte) 48);
            
        //作成したsequenceノードをrequestノードに追加
        requestlistnode.add(sequencenode);
           
        //TBSRequest.requestorNameノードの作成とセット   
        JPKIRequestorName  requestorName = new JPKIRequestorName();
        // The requestor name is derived from the parsed signature fields.
        requestorName.createRequestor(exsigfield);
            
        //TBSRequest.requestExtensionsノードの作成とセット
        JPKIRequestExtensions requestExtensions = new JPKIRequestExtensions();
        // The nonce is created inside creatRequestExtensions, so it can only be read after this
        // call. Its value is also stored on the returned request at the end.
        requestExtensions.creatRequestExtensions();
            
        //ocspnonceバイトの抽出
        byte[] ocspnonce = requestExtensions.getNonceValue();
            
        //TBSRequestの作成
        JPKITbsRequest tbsRequest = new JPKITbsRequest();
        // The TBS request must be filled in before the optional signature is made, because
        // createOptionalSignature receives it whole.
        tbsRequest.setRequestorName(requestorName);
        tbsRequest.setRequestList(requestlistnode);
        tbsRequest.setRequestExtentions(requestExtensions);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKIOCSPUtil::createOCSPRequest: make tbsRequest completed");

        //オプションノードを作成とセット
        JPKIOptionalSignature optionalSignature = new JPKIOptionalSignature();
        // This is where hashtype and mode are used; the signature step also uses the parsed
        // signature fields.
        optionalSignature.createOptionalSignature(tbsRequest,exsigfield,mode, hashtype);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKIOCSPUtil::createOCSPRequest: make optionalSignature completed");

        //OCSPRequestの作成
        ocspRequest.setTbsRequest(tbsRequest);
        ocspRequest.setOptionalSignature(optionalSignature);
        // The nonce kept on the request is the same value the request extensions carry.
        ocspRequest.setNonceValue(ocspnonce);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKIOCSPUtil::createOCSPRequest: make ocspRequest completed");
            
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createOCSPRequest: end");

        return ocspRequest;
    }
    
    // ハッシュデータを作成するメソッド
    public static JPKIOctetString createHashData(byte[] in, long hashType){
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createHashData: start");
        // Null input gives null rather than an exception, so every caller receives either a hash
        // node or null.
        if(in == null){
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::createHashData: Error:input param object==null.");
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createHashData: Abnormal end");

            return null;
        }

        // The codes are the same as in createOCSPRequest; an unknown code also returns null.
        if ((hashType != 0L) 
                && (hashType != 2L)
                && (hashType != 1L)) {
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::createHashData: unknown hash algorithm.");
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createHashData: Abnormal end");
            
            return null;
        }
            
        try{
            //ハッシュアルゴリズムの取得
            MessageDigest messageDigest = null;
            // Code 1 is the only value that reaches the final else, because codes 0 and 2 are
            // matched first and other values were rejected above.
            if (hashType == 0L) {
                //SHA1の場合
                messageDigest = MessageDigest.getInstance("SHA-1");
            } else if (hashType == 2L) {
                //SHA256の場合
                messageDigest = MessageDigest.getInstance("SHA-256");
            } else {
                //MD5の場合
                messageDigest = MessageDigest.getInstance("MD5");
            }
            // The digest length depends on the algorithm: 20 bytes for SHA-1, 32 for SHA-256 and
            // 16 for MD5.
            messageDigest.update(in);
            byte[] hash = messageDigest.digest();
            
            //JPKIOctetStringノードにハッシュをセット
            JPKIOctetString jpkiOctetString = new JPKIOctetString();
            jpkiOctetString.setData(hash);
                
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createHashData: end");

            return jpkiOctetString;
        } catch(Exception e){
            // Any exception, such as an algorithm that is not available, is logged and turned into
            // a null result.
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                 "JPKIOCSPUtil::createHashData: e.getMessage() :" + e.getMessage());
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::createHashData: Abnormal end");
                   
            return null;
        }
    }

    /**
     * Reads a whole file into a new array sized by File.length() and returns it. If opening or
     * reading fails, or closing throws, it returns null.
     */
    public static byte[] getCertFromDERFile (String filename){
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::getCertFromDERFile: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKIOCSPUtil::getCertFromDERFile: filename:" +filename);
        
        FileInputStream fi = null;
        byte[] buffer =null;
        byte[] data = null;
        try{
            File file = new File(filename);
            // The long file length is cast to int to size the buffer; a file that does not exist
            // reports length 0 and then fails when opened, giving null.
            int datalength = (int)file.length();
                
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::getCertFromDERFile: length:" + datalength);

            data = new byte[datalength];
            fi = new FileInputStream(file);
            fi.read(data);
        } catch (Exception e){
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::getCertFromDERFile: e.getMessage() :" + e.getMessage());
            // Clearing data here makes the finally block below return null after a failed read.
            data = null;
        } finally{
            try {
                if (fi != null){
                    fi.close();
                }
                // 読み込みとクローズが成功した場合のみ結果を返す
                buffer = data;
            } catch (IOException e) {
                JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                    "JPKIOCSPUtil::getCertFromDERFile: e.getMessage() :" + e.getMessage());
            }
        }
            
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::getCertFromDERFile: end");
        return buffer;
    }
    
    /**
     * Formats each byte as lowercase hex with no zero padding, separated by single spaces. For
     * example, {0x0A, 0xFF} gives "a ff" and an empty array gives "".
     */
    public static String bytesToString(byte[] in) {
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::bytesToString: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, 
            "JPKIOCSPUtil::bytesToString: in.length:" + in.length);

        // 結果格納用ストリング
        StringBuffer sb = new StringBuffer();
        // The value is masked with 0xff so that negative bytes print as 80 to ff instead of
        // sign-extended values.
        for (int i=0; i<in.length; i++) {
                // 2つ目以降の数字の前に空白を追加
                if (i > 0) sb.append(" ");
                // 変換して、ストリングバッファに書き込み
                sb.append(Integer.toHexString(in[i] & 0xff));
        }       
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, 
            "JPKIOCSPUtil::bytesToString: sb:" + sb.toString());
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::bytesToString: end");

        return sb.toString();
    }
    
    /**
     * Prints an ASN.1 tree as nested Block elements, indented by each node's level. Children are
     * reached by recursing into the first child, and siblings by recursing after the closing tag.
     * Recursion depth therefore grows with the number of siblings as well as with the depth of the
     * tree.
     */
    public static void dumpASN1Node(JPKIASN1 root,PrintStream ps){
                
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::dumpASN1Node: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKIOCSPUtil::dumpASN1Node: root == null:"+ (root==null));

        // The recursive call on a first child passes whatever getFirstChild returns, so a null
        // there also prints this marker.
        if(root == null){
            ps.println("Root==null");
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::dumpASN1Node: Abnormal end");
            return;
        }

        writeIndent(ps,root.getLevel());

        ps.print("<Block Name=\"\" Tag=\"" + root.getTagString() +"\" ");

        ps.println("DataLength=\"" +root .getDataLength() + "\">");
        
        // Primitive nodes print their value inline. toDataString is preferred and hex from
        // bytesToString is the fallback, while zero-length data prints NULL.
        if (!root.isStructure()) {
            if(root.getDataLength()!=0){
                writeIndent(ps,root.getLevel());
                if(root.toDataString()!=null){
                    ps.println("<Data value=\"" + root.toDataString() + "\"/>");
                }else{
                    ps.println("<Data value=\"" + bytesToString(root.getData()) + "\"/>");
                }
            }else{
                writeIndent(ps,root.getLevel());
                ps.println("<Data value=\"" + "NULL" + "\"/>");
            }   
        } else {
            // Only the first child is passed here; its siblings are printed by the sibling step at
            // the end of that call.
            dumpASN1Node((JPKIASN1)root.getFirstChild(),ps);
        }
        
        writeIndent(ps,root.getLevel());
        ps.println("</Block>");
        
        // Siblings are printed after this node's closing tag, so they appear at the same level
        // rather than nested inside it.
        if(root.getNextSibling() != null){
            dumpASN1Node((JPKIASN1)root.getNextSibling(),ps);
        }
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::dumpASN1Node: end");
    }
        
    /**
     * Writes three spaces per level. For example, level 2 gives six spaces, and zero or a negative
     * count writes nothing.
     */
    public static void writeIndent(PrintStream ps, int count){
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::writeIndent: start");
        
        for (int i = 0; i < count; i++){
            ps.print("   ");
        }
        
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::writeIndent: end");
    }
        
    /**
     * Writes the whole array to the named file. Errors are only logged, so the caller cannot tell
     * whether the write succeeded.
     */
    public static void writeDerByteToFile(String filename, byte[] derByte){
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::writeDerByteToFile: start");
        
        DataOutputStream dos = null;
     
        try{
            // The FileOutputStream(String) constructor creates the file or truncates an existing
            // one before writing.
            dos = new DataOutputStream(new FileOutputStream (filename));
            dos.write(derByte, 0, derByte.length);
            dos.flush();
        }catch(Exception e){
            JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                "JPKIOCSPUtil::writeDerByteToFile: e.getMessage() :" + e.getMessage());
        } finally{
            // The stream is closed whether or not the write failed; a failure to close is also
            // only logged.
            if(dos != null){
                try {
                    dos.close();
                } catch (IOException e) {
                    JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
                        "JPKIOCSPUtil::writeDerByteToFile: e.getMessage() :" + e.getMessage());
                }
            }
        }
        
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::writeDerByteToFile: end");
    }

    /**
     * Reads an unsigned big-endian value from the first one or two bytes; any bytes after the
     * second are ignored. For example, {0x01, 0x02} gives 1*256+2 = 258, and {0xFF} gives 255.
     */
    public static int bytesToInt(byte[] in) throws Exception{
        JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::bytesToInt: start");
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
            "JPKIOCSPUtil::bytesToInt: in.length:" + in.length);

        // An empty array throws sub-code 12 with the certificate-decoding error type.
        if(in.length == 0 || in == null){
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::bytesToInt: Abnormal end");

            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT, 
                    CLASS_ERR_CODE, 12, JPKIBaseActivity.getCurrentActivity().getString(R.string.failed_decode_cert));
        }
        
        int rtn = 0;
        if(in.length == 1){
            // Adding 256 turns a negative signed byte into its 0 to 255 value; for example, -1
            // becomes 255.
            rtn = (in[0]<0)? in[0]+256: (int)in[0];
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::bytesToInt: end");

            return rtn;
        }else{
            int first = (in[0]<0)?in[0]+256: (int)in[0];
            int next = (in[1]<0)?in[1]+256: (int)in[1];
            // The first byte is the high byte. For example, {0x80, 0x00} gives 128*256+0 = 32768,
            // so the result always lies between 0 and 65535.
            rtn = first*256+ next;
                
            JPKILog.getInstance().outputMethodInfo("JPKIOCSPUtil::bytesToInt: end");

            return rtn;
        }
    }
}
