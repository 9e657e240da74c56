/*
 * Implements jsqlite.b with a constructor that ignores its node and rows arguments.
 */
package com.renvinor.rendering;

import java.util.Vector;

final class ModelNode$1
  implements jsqlite.b
  {
    ModelNode$1(ModelNode node, Vector rows) {}
  }
