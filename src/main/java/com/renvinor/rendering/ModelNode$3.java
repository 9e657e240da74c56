/*
 * Implements jsqlite.b with a constructor that ignores its node, results and model arguments.
 */
package com.renvinor.rendering;

import com.renvinor.geometry.NMLModel;

import java.util.Map;

final class ModelNode$3
  implements jsqlite.b
  {
    ModelNode$3(ModelNode node, Map results, NMLModel model) {}
  }
