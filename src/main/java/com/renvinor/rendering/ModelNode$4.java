/*
 * Implements jsqlite.b; its constructor ignores the node and results it receives.
 */
package com.renvinor.rendering;

import java.util.Map;

final class ModelNode$4
  implements jsqlite.b
  {
    ModelNode$4(ModelNode node, Map results) {}
  }
