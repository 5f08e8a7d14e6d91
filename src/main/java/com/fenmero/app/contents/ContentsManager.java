/*
 * Keeps one process-wide registry of web contents packages in a ContentsDatabase, keyed by
 * generated ids, plus the id of the "current" package held in BaseAppPreferences. init must run
 * first: until then the database is null and nearly every method returns null or false.
 * loadContents reads an asset JSON descriptor through readContentsInfo, registers it under the
 * current id or a new one, and returns a loaded WebContents. Extracted files live under the
 * no-backup directory, and setLocalPath stores their location relative to it. getCurrentContents
 * caches the last WebContents it built and reuses it while the current id stays the same.
 */
package com.fenmero.app.contents;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.utilities.FileUtility;
import com.fenmero.app.utilities.UUIDUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public final class ContentsManager {
	
	/**
	 * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
	 * initialisation makes that creation thread-safe without explicit locking.
	 */
	private static class InstanceHolder {
		static final ContentsManager INSTANCE = new ContentsManager();
	}
	
    /**
     * Null until init; each public accessor checks it before touching the database.
     */
    private ContentsDatabase database;
    /**
     * Cache for getCurrentContents, matched by id; init resets it.
     */
    private WebContents currentContents;

    ContentsManager() {
	}
    
    public static ContentsManager getInstance() {
    	return InstanceHolder.INSTANCE;
    }

    /**
     * Synchronized so that concurrent first calls create only one database; later calls keep the
     * existing database but drop the cached current contents.
     */
    public void init(Context context) {
        synchronized (this) {
            if (database == null) {
                database = new ContentsDatabase(context);
            }
            currentContents = null;
        }
    }
    
    public File getNoBackupDir(Context context) {
    	return context.getNoBackupFilesDir();
    }
    
    public ContentsInfo getContentsInfo(String contentsId) {
    	if (database == null || contentsId == null) {
    		return null;
    	}
    	
    	return database.getContentsInfo(contentsId);
    }

    public ContentsInfo getCurrentContentsInfo(Context context) {
        if (database == null) {
            return null;
        }
        
        return getContentsInfo(BaseAppPreferences.getInstance().getCurrentContentsId(context));
    }
    
    /**
     * Only builds the path; the directory is not created here.
     */
    public File getContentsDir(Context context) {
    	File basedir = getNoBackupDir(context);
    	return new File(basedir, "contents");
    }
    
    /**
     * A null path selects the default descriptor. A record is inserted only when the id has none
     * yet, so an existing record keeps its stored version and contents and the descriptor values
     * are not applied to it.
     */
    public WebContents loadContents(Context context, String assetRelativePath) {
    	if (database == null) {
    		return null;
    	}
    	
    	ContentsInfo ci;
		if ((ci = readContentsInfo(context, assetRelativePath)) == null) {
			return null;
		}
		
		BaseAppPreferences ap = BaseAppPreferences.getInstance();
		String contentsId = ap.getCurrentContentsId(context);
		if (contentsId == null) {
			contentsId = UUIDUtility.generate();
		}
		
        if(!database.hasContents(contentsId)){
            // The new id becomes current only after a successful insert; on failure the preference
            // is left unchanged.
            if (database.insertContents(contentsId, ci.localVersion, ci.localContents)) {
                ap.setCurrentContentsId(context, contentsId);
            }
        }
		
		return getContents(context, contentsId);
    }
    
    public WebContents getDefaultContents(Context context) {
		return loadContents(context, null);
    }
    
    public boolean deleteContents(Context context, String contentsId) {
    	if (database == null || !database.hasContents(contentsId)) {
    		return false;
    	}
    	
    	// Read before deleting because its file paths are needed after the record is gone.
    	ContentsInfo ci;
        if ((ci = getContentsInfo(contentsId)) == null) {
            return false;
        }
    	
    	// Files are removed only once the record itself was deleted; on failure everything stays
    	// as it was.
    	boolean deleted = database.deleteContents(contentsId);
    	if (deleted) {
    		// Delete the extracted contents.
    		if (ci.extractedContents != null) {
        		File basedir = getNoBackupDir(context);
    			File extracted = new File(basedir, ci.extractedContents);
    			FileUtility.deleteFile(extracted, false);
    		}
    		
    		// Delete the local contents if it is a file.
			if (ci.localContents != null) {
				Uri u = Uri.parse(ci.localContents);
				// Only file: URIs are deleted, so app-asset URIs produced by readContentsInfo,
				// which point into the packaged assets, are left alone.
				if ("file".equals(u.getScheme())) {
					new File(u.getPath()).delete();
				}
			}
    	}
    	
    	return deleted;
    }

    // if not extracted or not a directory, null will be returned.
    public File getExtractedDir(Context context, String contentsId) {
    	if (database == null) {
    		return null;
    	}
    	
    	// extractedContents is a path relative to the no-backup directory, as written by
    	// setLocalPath.
    	ContentsInfo ci = database.getContentsInfo(contentsId);
    	if (ci == null) {
    		return null;
    	}
    	
    	if (ci.extractedContents == null) {
    		return null;
    	}
    	
		File basedir = getNoBackupDir(context);
		File extracted = new File(basedir, ci.extractedContents);
		if (!extracted.exists() || !extracted.isDirectory()) {
			return null;
		}
    	
		return extracted;
    }
    
    public WebContents getContents(Context context, String contentsId) {
        if (database == null) {
            return null;
        }
        
        ContentsInfo ci = database.getContentsInfo(contentsId);
        if (ci == null) {
            return null;
        }
        else {
            // A new instance is built and loaded on every call; the result of load is not checked,
            // so contents that were never extracted still come back, with null config and
            // whitelist.
            WebContents webContents = new WebContents(ci);
            webContents.load(context);
            return webContents;
        }
    }
    
    public WebContents getCurrentContents(Context context) {
		String contentsId = BaseAppPreferences.getInstance().getCurrentContentsId(context);
		if(contentsId == null){
			return null;
		}
		else{
			if (currentContents != null && contentsId.equals(currentContents.getId())) {
				return currentContents;
		    }
			
			// The cache is replaced even when getContents returns null.
			return currentContents = getContents(context, contentsId);
		}
    	
    }

    public void setCurrentContents(Context context, String contentsId) {
        if (database == null) {
            return;
        }
    	
    	// Ids with no record are ignored silently, so the current id always names a stored record
    	// when set here.
    	if (database.hasContents(contentsId)) {
    		BaseAppPreferences.getInstance().setCurrentContentsId(context, contentsId);
    	}
    }
    
    public void setLocalPath(Context context, String contentsId, File localfile) {
        if (database == null) {
            return;
        }
    	
    	File noBackupDir =  getNoBackupDir(context);
    	try {
    		String baseDir = noBackupDir.getCanonicalPath();
    		String localPath = localfile.getCanonicalPath();
    		// Canonical paths resolve symlinks and ".." first so the prefix match works. Example:
    		// base /data/app/no_backup and existing directory /data/app/no_backup/contents/abc
    		// give "contents/abc/", the trailing slash coming from File.toURI on a directory.
    		String rel = new File(baseDir).toURI().relativize(new File(localPath).toURI()).getPath();
    		database.setExtractedContents(contentsId, rel);
    	}
    	catch (IOException e) {
    		// On failure the stored extracted path is left unchanged.
    		return;
    	}
    }
    
    public WebContents createContents(Context context, long localVersion, String localContents) {
        if (database == null) {
            return null;
        }
		// Each call makes a new id; the new contents does not become current.
		String contentsId = UUIDUtility.generate();
		
    	if (!database.insertContents(contentsId, localVersion, localContents)) {
    		return null;
    	}
    	else {
    		return getContents(context, contentsId);
    	}
    }
    
    /**
     * Reads only two keys from the descriptor, a string local_contents and a number local_version,
     * and skips all others. The relative local_contents path is joined under the descriptor's
     * parent folder as an absolute path, turned into a file URI, then given the app-asset scheme
     * and an empty authority.
     */
    public static ContentsInfo readContentsInfo(Context context, String assetRelativePath) {
    	if (assetRelativePath == null) {
    		assetRelativePath = "contents/contents.json";
    	}
    	
	    JsonReader reader = null;
	    long local_version = -1;
	    String local_contents = null;
	    
	    try {
	        AssetManager am = context.getAssets();
	        reader = new JsonReader(new InputStreamReader(am.open(assetRelativePath)));
	        
			// A root that is not an object reads nothing, so the method returns null.
			if (JsonToken.BEGIN_OBJECT == reader.peek()) {
				reader.beginObject();
				while (reader.hasNext()) {
					String key = reader.nextName();
					JsonToken token = reader.peek();
					if ("local_contents".equals(key) && JsonToken.STRING == token) {
						String local_contentsRelPath = reader.nextString();
						Uri.Builder assetUri = Uri.fromFile(new File(File.separator + FileUtility.getParentPath(assetRelativePath), local_contentsRelPath)).buildUpon();
						assetUri.scheme("app-asset");
						assetUri.authority("");
						local_contents = assetUri.build().toString();
					}
					else if ("local_version".equals(key) && JsonToken.NUMBER == token) {
						local_version = reader.nextLong();
					}
					else {
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			
	    } catch (FileNotFoundException e) {
	    	// A missing descriptor asset is treated the same as one without usable fields.
	    	return null;
	    } catch (IOException e) {
	    	// damaged contents.json
	    	return null;
	    } finally { 
	        if(reader != null){
	            try {
					reader.close();
	            } catch (IOException e) { /* ignore */ }
	        }
	    }
	    
	    // The -1 default marks a missing version: both fields must be present and the version at
	    // least 0. Id and extracted path are null until the record is stored.
	    return (0 <= local_version && local_contents != null) ? new ContentsInfo(null, local_contents, null, local_version) : null;
	}

}
