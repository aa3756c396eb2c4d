/*
 * Pairs a TaskResult scope with a text label and offers chained setters for both.
 */
package com.torvazo.common.beans;

import com.torvazo.common.chooser.TaskResult;

public class ScopedLabel {
  private TaskResult scope;
  private String label;

  public ScopedLabel() {
  }

  public ScopedLabel(TaskResult scope, String label) {
    this.scope = scope;
    this.label = label;
  }

  public TaskResult getScope() {
    return scope;
  }

  public ScopedLabel setScope(TaskResult scope) {
    this.scope = scope;
    return this;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Trims surrounding whitespace and keeps null as null. The two-argument constructor, by
   * contrast, stores the label exactly as given, without trimming.
   */
  public ScopedLabel setLabel(String label) {
    this.label = label != null ? label.trim() : label;
    return this;
  }
}
