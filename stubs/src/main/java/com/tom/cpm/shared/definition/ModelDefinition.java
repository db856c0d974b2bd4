// Stand-in for the Customizable Player Models (CPM) mod's com.tom.cpm.shared.definition.ModelDefinition:
// a loaded model, named by its unique key.
package com.tom.cpm.shared.definition;

public record ModelDefinition(String key) {
}
