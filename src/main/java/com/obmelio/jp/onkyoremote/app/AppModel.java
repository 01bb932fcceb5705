/*
 * Holds the app's model as one process-wide value, chosen once from its name string; the static
 * map, filled at class load from each constant's name, resolves that string.
 */
package com.obmelio.jp.onkyoremote.app;

import java.util.HashMap;
import java.util.Map;

public enum AppModel {
  obmelio("obmelio"),
  integra("integra"),
  pioneer("pioneer");

  private String _modelName;

  private static AppModel _appModel = null;
  private static Map<String, AppModel> _modelMap = new HashMap<String, AppModel>();
  static {
    for (AppModel model : AppModel.values()) {
      _modelMap.put(model._modelName, model);
    }
  }

  AppModel(String modelName) {
    _modelName = modelName;
  }

  /**
   * Only the first call takes effect, and later calls return at once even with a different or
   * unknown name; an unknown name on the first call throws and leaves the model null.
   */
  static void setAppModel(String modelName) {
    if (_appModel == null) {
      _appModel = _modelMap.get(modelName);
      if (_appModel == null) {
        throw new RuntimeException("unknown model");
      }
    }
  }

  /**
   * Returns null until setAppModel has succeeded.
   */
  public static AppModel currentModel() {
    return _appModel;
  }
}
