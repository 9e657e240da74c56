/*
 * Implements jsqlite.b; its constructor ignores the node, values and rows it receives.
 */
package com.renvinor.rendering;

import java.util.Vector;

final class ModelNode$2
  implements jsqlite.b
  {
    ModelNode$2(ModelNode node, String[] values, Vector rows) {}
  }
