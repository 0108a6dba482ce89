/*
 * Turns a message whose content is a JSON array of remote file paths into DownloadItem entries
 * marked REMOTE. Each entry is paired with a local destination chosen by FileUtils.buildLocalPath.
 */
package com.quarero.carnet.vt.app.main.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;
import com.quarero.carnet.vt.app.main.utils.downloader.DownloadItem;

import java.util.ArrayList;
import java.util.List;

public class CommunicationDataParser {

    private static final Gson gson = new GsonBuilder().create();

    public static List<DownloadItem> parseFileList(CommunicationData event) {
        List<DownloadItem> items = new ArrayList<>();
        List<String> value = gson.fromJson(event.content, new TypeToken<List<String>>(){}.getType());
        String localPath;
        DownloadItem item;
        // The local path is built from the raw string before "+" is escaped to "%2b". The escaped
        // string is then passed as both of the first two arguments to DownloadItem.create.
        for (String s : value){
            localPath = FileUtils.buildLocalPath(s);
            s = s.replaceAll("\\+", "%2b");
            item = DownloadItem.create(s, s, localPath, DownloadItem.STATUS.REMOTE);
            items.add(item);
        }
        return items;
    }
}
