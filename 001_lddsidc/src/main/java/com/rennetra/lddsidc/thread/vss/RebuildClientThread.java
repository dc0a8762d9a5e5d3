/*
 * Fetches missed files from the remote service and writes them into local directories. configure
 * reads the address, output paths and compression flag, then opens an auth conversation if
 * ClientIdentity is already authenticated. Every 10-second tick advances the tracker and the auth
 * client, then either drives the current file client or, when there is none, calls nextRebuild.
 * nextRebuild takes the tracker's next file, skips categories the identity is not entitled to, and
 * opens one ConversationClient for that file. onData handles the 1201 status reply and the 2001
 * file parts.
 */
package com.rennetra.lddsidc.thread.vss;

import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.conversation.ConversationListener;
import com.rennetra.lddsidc.conversation.Session;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.route.AddressBook;
import com.rennetra.lddsidc.route.ConversationClient;
import com.rennetra.lddsidc.route.file.FileInfo;
import com.rennetra.lddsidc.route.file.NewFileTracker;
import com.rennetra.lddsidc.thread.SelectorThread;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.FileUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 补文件客户端，定期检查内存错过的文件列表，
 * 检查对应用户权限，根据用户配置的目录生成对应文件<br>
 * 
 * 配置字段：<br>
 * address：VSS配置地址<br>
 * filePath：生成文件统一目录
 * directory：生成文件根据category区分目录，如无则使用filePath<br>
 * 
 * @see com.rennetra.lddsidc.route.file.NewFileTracker
 * @see com.rennetra.lddsidc.auth.ClientIdentity
 * @see com.rennetra.lddsidc.route.ConversationClient
 *
 */
public class RebuildClientThread extends SelectorThread implements ConversationListener{

	/**
	 * At most one file conversation is referenced at a time; null lets the next tick start
	 * another.
	 */
	private ConversationClient authClient = null;
  private ConversationClient fileClient = null;
  private AddressBook address = new AddressBook();
  
  private MessageHeader header = new MessageHeader();
  private LddsCodec compressor = new LddsCodec();
  private String filePath;
  /**
   * Keys of the form "category.N" map to a date-pattern directory for that category.
   */
  private HashMap categoryDirs = new HashMap();
	
	@Override
	public boolean configure(JSONObject jsonObj) {
		tickInterval = TimeUtils.secondsToMillis(10);
		if(!openSelector())
			return false;
		if(!initMessagePool(jsonObj))
			return false;
		if(!jsonObj.has("address"))
		  return false;
		if(!address.configure(jsonObj.getJSONObject("address")))
		  return false;
		
		if(jsonObj.has("filePath"))
			filePath = jsonObj.getString("filePath");
		if(jsonObj.has("directory")){
			JSONObject dirMap = jsonObj.getJSONObject("directory");
			Iterator keys = dirMap.keys();
			while(keys.hasNext()){
				String key = keys.next().toString();
				categoryDirs.put(key, dirMap.getString(key));
			}
		}
		compressor.setCompressEnabled(jsonObj.optBoolean("compress", true));
		
		// requestAuth is called only here, and its result is ignored, so configuration succeeds
		// either way.
		requestAuth();
		
		return true;
	}
	
	private boolean requestAuth(){
    ClientIdentity ident = ClientIdentity.getInstance();
    if(!ident.isAuthenticated()){
      LogQ.info("not auth !");
      return false;
    }
    
    JSONObject inner = new JSONObject();
    inner.put("category", 1);
    inner.put("messageType", 100001);
    JSONObject jsobj = new JSONObject();
    jsobj.put("params", inner);
    jsobj.put("conversation", "ldds");
    authClient = new ConversationClient(selector, messagePool,this, address);
    return authClient.configure(jsobj);
  }
	
	private boolean nextRebuild(){
	  fileClient = null;
	  ClientIdentity ident = ClientIdentity.getInstance();
	  // An unauthenticated identity still proceeds; only an authenticated identity without a token
	  // stops here.
	  if(ident.isAuthenticated() && ident.getToken() == null)
	    return false;
    
	  int rn = 0;
    // handleCategory returns 0 when the tracker is empty, 1 after attempting a file client and 2
    // after discarding an unentitled file. Looping while it returns 2 skips unentitled entries in
    // one call, and the result is true only when a client was attempted.
    do{
      rn = handleCategory(ident);
    }while(rn == 2);
    return rn != 0;
	}
	
	public int handleCategory(ClientIdentity ident){
	  FileInfo minFile = NewFileTracker.getInstance().nextNewFile();
	  if(minFile == null)
	    return 0;
	  if(ident.getCategories().contains(minFile.getCategory())){
	    JSONObject inner = new JSONObject();
      inner.put("category", minFile.getCategory());
      inner.put("messageType", 1201);
      inner.put("method", 4);
      inner.put("channel", minFile.getChannel());
      inner.put("begin", minFile.getBeginTime());
      JSONObject jsobj = new JSONObject();
      jsobj.put("params", inner);
      jsobj.put("conversation", "ldds");

	    fileClient = new ConversationClient(selector, messagePool,this, address);
	    LogQ.info("createFileClient category:"+minFile.getCategory()+" channel:"+minFile.getChannel()+" begin:"+minFile.getBeginTime());
      try{
	      if(!fileClient.configure(jsobj)){
	        fileClient = null;
	      }
      }catch(Exception e){
        LogQ.error("fileClient init error:"+e.getMessage());
        fileClient = null;
      }
      // 1 is returned even when configure failed and fileClient was reset to null; the next tick
      // then calls nextRebuild again.
      return 1;
	  }else{
	    NewFileTracker.getInstance().removeByHash(minFile.getChannel());
	    return 2;
	  }
	}

	@Override
  public void onTimeout(long current) {
	  NewFileTracker.getInstance().onTimeout(current);
	  if(authClient != null)
	    authClient.onTimeout(current);
    // While a file client exists, the tick drives only that client; otherwise it starts the next
    // rebuild.
    if(fileClient != null)
      fileClient.onTimeout(current);
    else{
      nextRebuild();
    }
  }
	
	@Override
	public boolean onData(Session conn, PooledMessage msg) {
		ByteBuffer buff = msg.getByteBuffer();
		header.readFrom(buff);
		// Type 1201 is the rebuild status reply. Its body at offset 40 holds five ints followed by
		// a 24-byte text, and the connection is ended once the reply is read.
		if(header.getMsgType() == 1201){
			buff.position(40);
			int method = buff.getInt();
			int channel = buff.getInt();
			int begin = buff.getInt();
			int end = buff.getInt();
			int status = buff.getInt();
			String errmsg = ByteUtils.readString(buff, 24);
			LogQ.info("rebuild category:"+header.getCategory()+" method:"+method+" channel:"+channel+" begin:"+begin+" end:"+end+" status:"+status+" text="+errmsg);
			msg.release();
			conn.end();
			// Status 1 or 2 moves straight on to the next file. Status 3 drops the matching
			// tracker entry and keeps fileClient. Any other status clears fileClient, so the next
			// tick calls nextRebuild.
			if(status == 1 || status == 2){
			  nextRebuild();
			  return true;
			}else{
			  if(status == 3)
			    NewFileTracker.getInstance().removeMatching(header.getCategory(), channel, begin);
			  else{
			    fileClient = null;
			  }
			}
			return false;
		}else if(header.getMsgType() == 2001){
		  // Flag 1 marks a compressed body, which must be inflated before its fields are read.
		  if(header.getFlags() == 1)
        compressor.inflateBody(msg);
			buff.position(40);
			// Unused fields are read only to advance the position: two ints, the 64-byte filename,
			// a second 64-byte string, one int before the part count and part number, and another
			// before the data length.
			buff.getInt();
			buff.getInt();
			String filename = ByteUtils.readString(buff, 64);
			ByteUtils.readString(buff, 64);
			buff.getInt();
			int totalPart = buff.getInt();
			int part = buff.getInt();
			buff.getInt();
			// The length int sizes the array exactly; a length larger than the remaining bytes
			// makes get throw BufferUnderflowException.
			byte[] data = new byte[buff.getInt()];
			buff.get(data);
			msg.release();
			writeFile(filename,header.getCategory(),part,totalPart,data);
			return false;
		}
		msg.release();
		conn.end();
		return true;
	}
	
	private String resolvePath(String filename,int category){
	  String base;
	  // A per-category directory takes precedence over filePath. With neither, the filename is
	  // resolved against the working directory.
	  if(categoryDirs.containsKey("category."+category)){
	    base = FileUtils.formatDatePattern((String) categoryDirs.get("category."+category),0);
	  }else if(filePath!=null){
	    base = FileUtils.formatDatePattern(filePath, 0);
	  }else{
	    base = "";
	  }
	  String path = base + filename;
	  // A name that leaves the base, such as "../x", yields null, and nothing is written.
	  if(!isInsideBase(base, path))
	    return null;
	  return path;
	}

	private static boolean isInsideBase(String base, String path){
	  try{
	    // Appending "x" and taking the parent turns base into a directory. "/data/out/" gives
	    // /data/out, and so does the prefix "/data/out/pre". The target must lie strictly below
	    // that directory.
	    Path dir = new File(base + "x").getAbsoluteFile().getParentFile().toPath().normalize();
	    Path target = new File(path).getAbsoluteFile().toPath().normalize();
	    return target.startsWith(dir) && !target.equals(dir);
	  }catch(InvalidPathException e){
	    return false;
	  }
	}

	private void writeFile(String filename,int category,int part,int totalPart,byte[] data){
	  String path = resolvePath(filename, category);
	  if(path == null){
	    LogQ.error("writeFile invalid filename:"+filename);
	    return;
	  }
	  // The two flags say whether this is not the first part and whether it is the last: part 1 of
	  // 3 gives false, false, and part 3 of 3 gives true, true.
	  if(FileUtils.writeFile(path, part != 1, part == totalPart, data)){
	    if(part == totalPart){
	      // The tracker entry is removed only after the last part is written successfully, keyed
	      // by the hash of filename followed by category.
	      NewFileTracker.getInstance().removeByHash((filename+category).hashCode());
	      LogQ.info("writeFile  "+path);
	    }
	  }
	}

	@Override
	public void onOpen(Session session, URI uri, String handshakedata) {
		
	}

	@Override
	public void onClose(Session session, URI uri, String reason) {
	  // Compares references, so closing the auth session leaves fileClient as it is.
	  if(fileClient == session){
	    fileClient = null;
	  }
	}

	@Override
	public void reset() {
		messagePool.reset();
	}
	
	@Override
	public boolean fillReport(JSONObject jsobj) {
		messagePool.fillReport(jsobj);
		super.fillReport(jsobj);
		return true;
	}
	
}
