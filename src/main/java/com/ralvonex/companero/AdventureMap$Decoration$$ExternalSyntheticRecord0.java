package com.ralvonex.companero;

import java.util.Objects;

public final class AdventureMap$Decoration$$ExternalSyntheticRecord0 {
 /**
  * This combines the float hash with the object hash, and a null second adds 0.
  */
 public static int hashFields(float first, Object second) {
  return (Float.hashCode(first) * 31) + Objects.hashCode(second);
 }
}
