/*
 * Encodes a small NML model by hand as protobuf bytes and tests it against the parser, NMLModel
 * and Scene. The tests check that NMLModelData parses the bytes and that NMLModel places the model
 * with the projection's matrix. They also check that Scene uploads both textures with their
 * filtering and draws each mesh run with its material's state. Two more tests cover updateTexture
 * replacing a texture's mip levels and the parser refusing bytes that are not a model. msg writes
 * the field pairs, texture and floats build parts, and model assembles the whole.
 */
package com.renvinor.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.NMLModel;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.stubs.GLRecorder;
import com.renvinor.stubs.GLRecorder.Call;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {

  /** A message of (field number, value) pairs: Float, Integer (varint), String or ByteString. */
  public static ByteString msg(Object... fields) throws IOException {
    // Arguments come in pairs of field number and value, so an odd count fails. Nested messages
    // are passed as the ByteString that msg itself returns.
    ByteString.Output bytes = ByteString.newOutput();
    CodedOutputStream out = CodedOutputStream.newInstance(bytes);
    for (int i = 0; i < fields.length; i += 2) {
      int n = (Integer) fields[i];
      Object v = fields[i + 1];
      if (v instanceof Float) {
        // A Float goes out as a fixed 32-bit field, an Integer as a varint, and a String or
        // ByteString length-delimited.
        out.writeFloat(n, (Float) v);
      } else if (v instanceof Integer) {
        out.writeInt32(n, (Integer) v);
      } else if (v instanceof String) {
        out.writeString(n, (String) v);
      } else {
        out.writeBytes(n, (ByteString) v);
      }
    }
    // CodedOutputStream buffers, so without flush the returned bytes could be incomplete.
    out.flush();
    return bytes.toByteString();
  }

  private static ByteString floats(int count) {
    // Writes the little-endian floats 0, 1, 2 and so on; the test checks call counts, not vertex
    // values.
    ByteBuffer buf = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < count; i++) {
      buf.putFloat(i);
    }
    return ByteString.copyFrom(buf.array());
  }

  private static ByteString texture(String id, int size, int format) throws IOException {
    // Five fields: the id, the size twice, the format number, and size * size * 4 zero bytes of
    // pixels.
    return msg(1, id, 2, size, 3, size, 4, format, 5, ByteString.copyFrom(new byte[size * size * 4]));
  }

  /**
   * Bounds (-1,-2,0)..(1,2,3); an RGB8 texture "t" sampled NEAREST/CLAMP and a LUMINANCE8 one
   * "l" without sampler; mesh "m" with triangle runs of 4 and 3 in material "mat" (texture "t")
   * and a line in material "plain" (no texture, no colour); one node translating it by (5,6,7).
   */
  private static byte[] model() throws IOException {
    ByteString bounds = msg(1, msg(1, -1f, 2, -2f, 3, 0f), 2, msg(1, 1f, 2, 2f, 3, 3f));
    // Two encoded messages concatenated parse as one message with the fields of both, so this
    // appends field 6 to texture "t".
    ByteString t = texture("t", 2, 1).concat(msg(6, msg(1, 0, 2, 1, 3, 1)));
    // Field 2 repeated gives the runs 4 and 3. The 21 position floats are 7 vertices of three, and
    // the 14 texture floats are 7 pairs.
    ByteString triangles = msg(1, 3, 2, 4, 2, 3, 3, "mat", 4, floats(21), 5, floats(21), 6, floats(14));
    // Six floats are two vertices, the single line drawn with glDrawArrays(GL_LINES, 0, 2).
    ByteString line = msg(1, 1, 2, 2, 3, "plain", 4, floats(6));
    // Field 3 repeated adds two submeshes to mesh "m", the triangles first.
    ByteString mesh = msg(1, "m", 2, bounds, 3, triangles, 3, line);
    ByteString materials = msg(1, "m", 2, msg(1, "mat", 2, msg(1, "t", 2, msg(1, .5f, 2, .5f, 3, .5f))),
        2, msg(1, "plain", 2, ByteString.EMPTY));
    ByteString node = msg(1, msg(4, 5f, 8, 6f, 12, 7f), 2, materials);
    // Field 2 repeated lists the textures in order, so "t" is uploaded first and "l" second.
    return msg(1, bounds, 2, t, 2, texture("l", 1, 0), 3, mesh, 4, node).toByteArray();
  }

  @Test
  public void modelBytesGiveAnNMLModelPlacedByTheProjection() throws IOException {
    Projection projection = new EPSG3857();
    NMLModel model = new NMLModel(new MapPos(1000, 2000), Arrays.asList(new MapPos(990, 1990), new MapPos(1010, 2010)),
        null, new StyleSet<ModelStyle>(ModelStyle.builder().build()), NMLModelData.parse(model()), null);
    model.calculateInternalPos(projection);

    // The test's formulas treat m as a scale on the diagonal plus a translation in elements 12 to
    // 14. Each bounds corner is a model bound scaled and moved by m; for example, min x is -1 *
    // m[0] + m[12].
    float[] m = projection.internalTransformationMatrix(1000, 2000, 0);
    assertArrayEquals(m, model.getWorldTransform(), 0);
    assertEquals(-m[0] + m[12], model.getMinBounds().x, 1e-3f);
    assertEquals(-2 * m[5] + m[13], model.getMinBounds().y, 1e-3f);
    assertEquals(3 * m[10] + m[14], model.getMaxBounds().z, 1e-3f);
    assertEquals("t", model.getBaseModel().getTexturesList().get(0).getId());
    assertEquals("l", model.getBaseModel().getTexturesList().get(1).getId());
  }

  private static void assertCall(Call call, String name, Object... args) {
    assertEquals(name, call.name);
    assertArrayEquals(call.toString(), args, call.args);
  }

  @Test
  public void sceneUploadsTexturesAndDrawsSubmeshRunsWithTheirMaterials() throws IOException {
    GLRecorder rec = new GLRecorder();
    Scene scene = new Scene();
    scene.load(rec.gl, NMLModelData.parse(model()));

    List<Call> images = rec.calls("glTexImage2D");
    assertEquals(2, images.size());
    // Arguments 1 to 4 of glTexImage2D are level, internal format, width and height.
    assertEquals(Arrays.asList(0, GL10.GL_RGB, 2, 2), Arrays.asList(images.get(0).args).subList(1, 5));
    assertEquals(Arrays.asList(0, GL10.GL_LUMINANCE, 1, 1), Arrays.asList(images.get(1).args).subList(1, 5));
    List<Call> params = rec.calls("glTexParameterx");
    // The indices assume four parameter calls per texture. Index 0 is t's min filter, 2 is t's
    // wrap S, 4 is l's min filter and 7 is l's wrap T.
    assertCall(params.get(0), "glTexParameterx", GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
    assertCall(params.get(2), "glTexParameterx", GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
    // No sampler: linear filtering, repeating
    assertCall(params.get(4), "glTexParameterx", GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    assertCall(params.get(7), "glTexParameterx", GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

    rec.clear();
    scene.draw(rec.gl, true);
    // OpenGL matrices are column-major, so elements 12 to 14 hold the node's translation (5, 6,
    // 7).
    float[] matrix = (float[]) rec.calls("glMultMatrixf").get(0).args[0];
    assertArrayEquals(new float[] { 5, 6, 7, 1 }, Arrays.copyOfRange(matrix, 12, 16), 0);
    List<Call> calls = rec.calls();
    // Keeps only the state and draw calls, whose order is checked below.
    calls.removeIf(c -> !c.name.matches("glColor4f|glEnable|glDisable|glBindTexture|glDrawArrays"));
    assertEquals(8, calls.size());
    // Textured material: white, texture "t" (name 1) bound
    assertCall(calls.get(0), "glColor4f", 1f, 1f, 1f, 1f);
    assertCall(calls.get(1), "glEnable", GL10.GL_TEXTURE_2D);
    assertCall(calls.get(2), "glBindTexture", GL10.GL_TEXTURE_2D, 1);
    // The two runs are drawn back to back: vertices 0 to 3, then 4 to 6.
    assertCall(calls.get(3), "glDrawArrays", GL10.GL_TRIANGLES, 0, 4);
    assertCall(calls.get(4), "glDrawArrays", GL10.GL_TRIANGLES, 4, 3);
    // Material without texture or colour: opaque white, untextured
    assertCall(calls.get(5), "glColor4f", 1f, 1f, 1f, 1f);
    assertCall(calls.get(6), "glDisable", GL10.GL_TEXTURE_2D);
    assertCall(calls.get(7), "glDrawArrays", GL10.GL_LINES, 0, 2);
  }

  @Test
  public void updateTextureReplacesTheMipLevels() throws IOException {
    GLRecorder rec = new GLRecorder();
    Scene scene = new Scene();
    scene.load(rec.gl, NMLModelData.parse(model()));
    rec.clear();

    // The two levels, 2 x 2 and then 1 x 1, both use format 2, which is uploaded as GL_RGBA.
    scene.updateTexture(rec.gl, "t", Arrays.asList(ModelTextureInfo.parseFrom(texture("t", 2, 2).toByteArray()),
        ModelTextureInfo.parseFrom(texture("t", 1, 2).toByteArray())));

    // The old texture name 1 is deleted before the new chain is uploaded.
    assertArrayEquals(new int[] { 1 }, (int[]) rec.calls("glDeleteTextures").get(0).args[1]);
    assertCall(rec.calls("glBindTexture").get(0), "glBindTexture", GL10.GL_TEXTURE_2D, 3);
    // Both levels of a 2x2 chain are there, so the min filter uses them
    assertCall(rec.calls("glTexParameterx").get(0), "glTexParameterx", GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
    List<Call> images = rec.calls("glTexImage2D");
    assertEquals(Arrays.asList(0, GL10.GL_RGBA, 2, 2), Arrays.asList(images.get(0).args).subList(1, 5));
    assertEquals(Arrays.asList(1, GL10.GL_RGBA, 1, 1), Arrays.asList(images.get(1).args).subList(1, 5));
  }

  @Test
  public void bytesThatAreNotAModelAreRefused() throws IOException {
    byte[] model = model();
    // Plain text and the model cut short by one byte must both raise
    // InvalidProtocolBufferException. Otherwise fail ends the test.
    for (byte[] bytes : new byte[][] { "not a model".getBytes("UTF-8"), Arrays.copyOf(model, model.length - 1) }) {
      try {
        NMLModelData.parse(bytes);
        fail();
      } catch (InvalidProtocolBufferException expected) {
      }
    }
  }
}
