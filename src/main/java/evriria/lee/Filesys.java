/*
 * Answers file queries from script with plain maps: getFile resolves a path from either a URI or a
 * raw path, checks that it exists, and, depending on optional Boolean flags, adds writability and
 * directory listings that getDir builds for the file and its parent. mkDir creates a directory
 * chain and reports its path.
 */
package evriria.lee;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;

public class Filesys{
  TiApplication APP = EvririaModule.APP;
  /**
   * Lists only immediate sub-directories; dir_list is left out when listFiles returns null or
   * there is no sub-directory, so callers must treat a missing key as empty.
   */
  private static KrollDict getDir(File pf){
    KrollDict info = new KrollDict();
    info.put("dir", pf.getAbsolutePath());
    info.put("dir_uri", String.valueOf(Uri.fromFile(pf)));
    info.put("parent", pf.getParent());
    File[] plist = pf.listFiles();
    if(plist != null){
        List<KrollDict> pf_list = new ArrayList<KrollDict>();
        int len = plist.length;
        for(int x = 0; x < len; x++){
            File pfile = plist[x];
            // only sub-directories are listed
            if(pfile.isDirectory()){
              Uri furi = Uri.fromFile(pfile);
              KrollDict data = new KrollDict();
              data.put("path", pfile.getAbsolutePath());
              data.put("uri", String.valueOf(furi));
              data.put("name", furi.getLastPathSegment());
              pf_list.add(data);
            }
        }
        int pl_size = pf_list.size();
        if(pl_size > 0){
            Object[] p_dir = new Object[pl_size];
            pf_list.toArray(p_dir);
            info.put("dir_list",p_dir);
        }
    }
    return info;
  }
  public static HashMap<String, Object> getFile(HashMap<String, Object> map){
    HashMap<String, Object> val = new HashMap<String, Object>();
    boolean exist = false;
    String path = null;
    // upath takes precedence over fpath when both are given; with neither, an empty map is
    // returned.
    if(map.containsKey("upath")){
      path = Uri.parse(String.valueOf(map.get("upath"))).getPath();
    }else if(map.containsKey("fpath")){
      path = String.valueOf(map.get("fpath"));
    }
    if(path != null){
      File f = new File(path);
        exist = f.exists();
        // A missing file also yields an empty map, because exist is only put once the file is
        // found.
        if(exist){
          boolean parentDir = false;
          // Each flag value must be a Boolean; any other non-null type fails the cast with
          // ClassCastException.
          if(map.containsKey("parentDir")){
            parentDir = (Boolean) map.get("parentDir");
          }
          boolean dir = false;
          if(map.containsKey("dir")){
            dir= (Boolean) map.get("dir");
          }
          boolean writable = false;
          if(map.containsKey("write")){
           writable = (Boolean) map.get("write");
          }
          val.put("exist", exist);
          if(writable){
            val.put("canWrite", f.canWrite());
          }
          if(parentDir){
            File pf  = f.getParentFile();
            if(pf != null && pf.exists()){
               KrollDict pdir = getDir(pf);
                 val.put("parentDir", pdir);
            }
          }
          if(dir){
            KrollDict fdir = getDir(f); 
              val.put("dir", fdir);
          }
        }
    }
    return val;
  }
  public static String mkDir(String dir, String name){
    File dir_path = new File(dir, name);
    // mkdirs also returns false when the directory already exists, so an existing path gives null
    // just like a failure.
    boolean stat = dir_path.mkdirs();
    return stat ? dir_path.getAbsolutePath() : null;
 }
}
