package com.renvinor.rendering;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Turns one mesh's submeshes into drawable form; shared by every model node that names its id.
 */
public final class MeshBatch {

  private List<Submesh> submeshes = new ArrayList<Submesh>();

  public final void load(GL10 gl, MeshData mesh) {

    // The bounds are read but not used further.
    Vector3 min = mesh.getBounds().getMin();
    Vector3 max = mesh.getBounds().getMax();
    float[] minCoords = { min.getX(), min.getY(), min.getZ() };
    float[] maxCoords = { max.getX(), max.getY(), max.getZ() };

    // Clearing first lets a batch be loaded again without keeping old submeshes.
    this.submeshes.clear();
    for (SubmeshData submesh : mesh.getSubmeshesList()) {
      Submesh nsubmesh = new Submesh();
      nsubmesh.load(submesh);
      this.submeshes.add(nsubmesh);
    }
  }

  public final List<Submesh> getSubmeshes() {
    return this.submeshes;
  }

  /**
   * Opens the database at the given path at version 1; create and upgrade do nothing, so any
   * schema must already exist.
   */
  static final class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String path) {
      super(context, path, null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
}
