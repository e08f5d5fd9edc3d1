/*
 * Serves map tiles from an MBTiles SQLite file opened read-only, decoding rows into bitmaps that
 * are kept in a memory cache keyed "zoom/x/y". A caller checks getCachedTile first and, on a miss,
 * calls requestTileAsync. Its single background thread queries the tiles table, fills the cache
 * and then runs the callback so the caller can read the tile again. close, which open also calls
 * first, closes the database and empties both the pending set and the cache.
 */
package com.selreno.mavs.mathews;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MbtilesTileStore implements AutoCloseable {
  private SQLiteDatabase db;
  private String lastError = "";
  private final ExecutorService tileExecutor = Executors.newSingleThreadExecutor();
  /**
   * Keys of tiles that are queued or loading, so that repeated requests for one tile share a
   * single task.
   */
  private final Set<String> loadingTiles = Collections.synchronizedSet(new HashSet<>());
  /**
   * Capacity is in kilobytes, since sizeOf counts each bitmap as its byte count divided by 1024,
   * at least 1. A 256x256 ARGB_8888 tile of 262144 bytes counts as 256, so the 49152 KB budget
   * holds about 192 such tiles.
   */
  private final LruCache<String, Bitmap> tileCache = new LruCache<String, Bitmap>(TILE_CACHE_KB) {
    @Override
    protected int sizeOf(String key, Bitmap value) {
      if (value == null) return 1;
      return Math.max(1, value.getByteCount() / 1024);
    }
  };

  boolean open(File file) {
    close();
    lastError = "";
    if (file == null || !file.isFile()) {
      lastError = "MBTiles file missing.";
      return false;
    }
    try {
      db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
      return true;
    } catch (Exception ex) {
      lastError = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
      db = null;
      return false;
    }
  }

  Bitmap getCachedTile(int zoom, int x, int y) {
    String key = key(zoom, x, y);
    synchronized (tileCache) {
      Bitmap tile = tileCache.get(key);
      return tile != null && !tile.isRecycled() ? tile : null;
    }
  }

  void requestTileAsync(int zoom, int x, int y, Runnable onLoaded) {
    if (db == null) return;
    String key = key(zoom, x, y);
    if (getCachedTile(zoom, x, y) != null) return;
    // Set.add returns false when the key is already pending, so only one task is queued per tile.
    if (!loadingTiles.add(key)) return;
    tileExecutor.submit(() -> {
      try {
        Bitmap loaded = loadTileNow(zoom, x, y);
        // The callback runs on the executor thread, and only when a bitmap was obtained; a missing
        // row or undecodable data leaves it uncalled.
        if (loaded != null && onLoaded != null) {
          onLoaded.run();
        }
      } finally {
        // Removing the key in finally lets a later request retry even after a failed load.
        loadingTiles.remove(key);
      }
    });
  }

  private Bitmap loadTileNow(int zoom, int x, int y) {
    if (db == null) return null;
    String key = key(zoom, x, y);
    Bitmap existing = getCachedTile(zoom, x, y);
    if (existing != null) return existing;
    // MBTiles stores rows in TMS order, so the y index is flipped.
    String[] args = {String.valueOf(zoom), String.valueOf(x), String.valueOf((1 << zoom) - 1 - y)};
    // At zoom 2 there are 4 rows, so y = 0 queries tile_row 3 and y = 3 queries tile_row 0; only
    // the first matching row is used.
    try (Cursor cursor = db.rawQuery(
        "select tile_data from tiles where zoom_level=? and tile_column=? and tile_row=?",
        args)) {
      if (cursor.moveToFirst()) {
        byte[] data = cursor.getBlob(0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
          synchronized (tileCache) {
            tileCache.put(key, bitmap);
          }
        }
        return bitmap;
      }
    } catch (Exception ex) {
      lastError = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
    }
    return null;
  }

  private String key(int zoom, int x, int y) {
    return zoom + "/" + x + "/" + y;
  }

  String lastError() {
    return lastError;
  }

  @Override
  public void close() {
    if (db != null) {
      db.close();
    }
    db = null;
    loadingTiles.clear();
    synchronized (tileCache) {
      tileCache.evictAll();
    }
  }

  private static final int TILE_CACHE_KB = 48 * 1024;
}
