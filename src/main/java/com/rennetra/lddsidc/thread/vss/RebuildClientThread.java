/*
 * Downloads rebuild files one at a time from the configured access points and writes them to disk.
 * Files are queued in the NewFileManager singleton. Each tick either drives the current file
 * session or, through pollRebuild and createFileClient, opens a new one for the next file whose
 * category AuthManager allows. handleResult turns 1201 replies into next-file, done or error
 * decisions and writes 2001 file parts, and onEnd clears the file session so the next tick polls
 * again. When credentials exist, a separate auth session runs alongside, and file requests wait
 * until a token is held.
 */
package com.rennetra.lddsidc.thread.vss;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.routing.ConversationSession;
import com.rennetra.lddsidc.routing.RoutingTable;
import com.rennetra.lddsidc.routing.files.FileInfo;
import com.rennetra.lddsidc.routing.files.NewFileManager;
import com.rennetra.lddsidc.thread.NioThread;
import com.rennetra.lddsidc.timeout.ConversationHost;
import com.rennetra.lddsidc.timeout.ConversationListener;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.FileUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RebuildClientThread extends NioThread implements ConversationListener {
    private ConversationSession authClient = null;
    private ConversationSession fileClient = null;//获取重建数据的客户端
    private RoutingTable address = new RoutingTable();//接入点地址
    private FrameHeader header = new FrameHeader();
    private LddsCodec compressor = new LddsCodec();
    private String filePath;//重建文件存放的路径
    /**
     * Maps config keys such as "category.3" to directory patterns that override filePath for that
     * category.
     */
    private HashMap directories = new HashMap();
    /**
     * Starts at 0, so the first tick also counts as a new day.
     */
    private int lastDate =0;

    @Override
    public boolean configure(JSONObject config) {
        tickInterval = TimeUtils.secondsToMillis(10);
        if (!openSelector()) {
            return false;
        }
        if (!initMessagePool(config)) {
            return false;
        }
        if (!config.has("address")) {
            return false;
        }
        if (!address.configure(config.getJSONObject("address"))) {
            return false;
        }
        if (config.has("filePath")) {
            this.filePath = config.getString("filePath");
        }
        if (config.has("directory")) {
            JSONObject dir = config.getJSONObject("directory");
            for (Iterator<String> itr = dir.keys(); itr.hasNext();) {
                String key = itr.next();
                directories.put(key, dir.getString(key));
            }
        }
        compressor.setCompressionEnabled(config.optBoolean("compress", true));
        // The auth session is started last because it needs the selector, pool and address
        // configured above.
        return startAuthClient();
    }

    private boolean startAuthClient() {
        if (AuthManager.getInstance().hasCredentials()) {
            //有授权时，注册授权会话
            JSONObject headConf = new JSONObject();
            headConf.put("category", 1);
            headConf.put("messageType", 100001);
            JSONObject config = new JSONObject();
            config.put("params", headConf);
            config.put("conversation", "ldds");
            authClient = new ConversationSession(selector, messagePool, this, address);
            return this.authClient.configure(config);
        } else // 没有授权则放行
        {
            LogQ.info("not auth !");
        }
        return true;
    }

    /**
     * Returns true only when a file session was attempted. False means no file is queued or the
     * token is missing, and the next tick tries again.
     */
    private boolean pollRebuild() {
        this.fileClient = null;
        AuthManager auth = AuthManager.getInstance();
        if (auth.hasCredentials()) // 存在授权文件
        {
            if (auth.getToken() == null) // 尚未取得授权令牌
            {
                return false;
            }
        }
        int ret = 2;
        // Result 2 means the file was skipped as unauthorised, so the next queued file is tried at
        // once.
        while ((ret = createFileClient(auth)) == 2) {
        }
        return ret != 0;
    }

    public int createFileClient(AuthManager auth) {
        FileInfo fi = NewFileManager.getInstance().nextFile();
        if (fi == null) {
            return 0;
        }
        if (auth.getCategories().contains(fi.getCategory())) {
            JSONObject headConf = new JSONObject();
            headConf.put("category",fi.getCategory());
            headConf.put("messageType",1201);
            headConf.put("method",4);
            headConf.put("channel",fi.getChannel());
            headConf.put("begin",fi.getBeginTime());
            JSONObject config = new JSONObject();
            config.put("params", headConf);
            config.put("conversation", "ldds");
            this.fileClient = new ConversationSession(selector, messagePool, this, address);
            LogQ.info("createFileClient category:"+fi.getCategory()+" channel:"+fi.getChannel()+" begin:"+fi.getBeginTime());
            try{
                // A failed setup leaves fileClient null but still returns 1, so pollRebuild stops
                // and the next tick retries.
                if (!this.fileClient.configure(config)) {
                    this.fileClient = null;
                }
            }catch(Exception ex){
                LogQ.error("fileClient init error:"+ex.getMessage());
                this.fileClient = null;
            }
            return 1;
        }
        NewFileManager.getInstance().removeFileByHash(fi.getChannel());
        return 2;
    }

    @Override
    public void onTick(long currentTime) {
        NewFileManager.getInstance().onTick(currentTime);
        //开启新的一天
        if(this.lastDate!=TimeUtils.todayDate()){
            this.address.clearCategoryIndex();
            this.lastDate =TimeUtils.todayDate();
        }
        if (this.authClient != null) {
            this.authClient.onTick(currentTime);
        }
        // At most one file session runs at a time, and a new one is sought only when none is held.
        if (this.fileClient != null) {
            this.fileClient.onTick(currentTime);
        } else {
            pollRebuild();
        }
    }

    @Override
    public boolean handleResult(ConversationHost conversation, PooledMessage msg) {
        ByteBuffer buffer = msg.getBuffer();
        this.header.readFrom(buffer);

        if (this.header.getMsgType() == 1201) { // 重建结果
            // The reply body starts at byte 40: method, channel, begin, end and status as ints,
            // then a 24-byte text.
            buffer.position(40);
            int method = buffer.getInt();
            int channel = buffer.getInt();
            int begin = buffer.getInt();
            int end = buffer.getInt();
            int ret = buffer.getInt();
            String message = ByteUtils.readString(buffer, 24);
            LogQ.info("rebuild category:"+header.getCategory()+" method:"+method+" channel:"+channel+" begin:"+begin+" end:"+end+" status:"+ret+" text="+message);
            msg.release();
            conversation.close();
            // Status 1 or 2 asks for the next file at once. Status 3 means the channel is
            // complete, and its entry is removed. Any other status drops the session, so the next
            // tick polls again. Only statuses 1 and 2 return true.
            if (ret == 1)
            {
                pollRebuild();
                return true;
            }else if (ret == 2)
            {
                pollRebuild();
                return true;
            }else if (ret == 3) { //channel数据已完成
                NewFileManager.getInstance().removeFile(this.header.getCategory(), channel, begin);
            } else { //其它重建错误
                this.fileClient = null;
            }
            return false;
        } else if (this.header.getMsgType() == 2001) //文件
        {
            if(this.header.isCompressed())    this.compressor.inflateBody(msg);
            // The fields read below take 156 bytes when each readString consumes its 64-byte
            // width: two ints, two strings and five ints. That puts the data at byte 196, running
            // for length bytes.
            buffer.position(40);
            int method = buffer.getInt();   //方式
            int ver = buffer.getInt();  //版本
            String code = ByteUtils.readString(buffer, 64); //代码
            String name = ByteUtils.readString(buffer, 64); //名称
            int totalEntry = buffer.getInt(); //总项
            int totalPart = buffer.getInt();    //总部分
            int part = buffer.getInt(); //当前序号
            int lastBlock = buffer.getInt();
            int length = buffer.getInt();//这部分数据长度
            byte[] bs = new byte[length];
            buffer.get(bs);
            msg.release();
            // A total of zero entries marks the data as key material. It is loaded into
            // AuthManager under the code and is still written to disk.
            if (totalEntry == 0) { //证书
                AuthManager.getInstance().loadKeys(bs, code);
            }
            writeFile(code,this.header.getCategory(),part,totalPart, bs);
            return false;
        } else {
            msg.release();
            conversation.close();
            return true;
        }
    }

    /**
     * The per-category directory comes first, then filePath, else the code as given. The formatted
     * directory is joined to code with no separator, so a configured value needs its own trailing
     * one.
     */
    private String resolveFilePath(String code,int category) {
        if (directories.containsKey("category." + category)) {
            return FileUtils.formatDatePattern((String) directories.get("category." + category), 0) + code;
        } else if (this.filePath != null) {
            return FileUtils.formatDatePattern(this.filePath, 0) + code;
        } else {
            return code;
        }
    }

    /**
     * Rejects absolute names, names whose normalised form starts with '..', and strings Paths
     * cannot parse. For example, "a/./b" passes as "a/b", but "a/../../x" normalises to "../x" and
     * fails.
     */
    private static boolean isRelativeName(String code) {
        try {
            Path p = Paths.get(code).normalize();
            return p.getRoot() == null && !p.startsWith("..");
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private void writeFile(String code,int category,int part, int  totalPart, byte[] content) {
        if (code == null || !isRelativeName(code)) {
            LogQ.error("writeFile invalid file name:" + code);
            return;
        }
        String path = resolveFilePath(code,category);
        // Part 1 is written with false as the second argument and later parts with true; the third
        // argument is true only on the last part.
        if (FileUtils.writeFile(path, part != 1, part == totalPart, content))
        {
            if(part==totalPart){
                // After the last part, the queue entry keyed by the hash of the code followed by
                // the category is removed; "x.dbf" and 3 hash the string "x.dbf3".
                NewFileManager.getInstance().removeFileByHash((code+category).hashCode());
                LogQ.info("writeFile  "+path);
            }
        }
    }
    
    @Override
    public void reset() {
        this.messagePool.reset();
    }

    @Override
    public boolean collectStatus(JSONObject root) {
        this.messagePool.collectStatus(root);
        super.collectStatus(root);
        return true;
    }

    @Override
    public void onBegin(ConversationHost conversation, URI uri, String serviceName) {
    }

    @Override
    public void onEnd(ConversationHost conversation, URI uri, String serviceName) {
        // Only the end of the file session clears fileClient; the auth session ending leaves it
        // untouched.
        if (this.fileClient == conversation) {
            this.fileClient = null;
        }
    }
}
