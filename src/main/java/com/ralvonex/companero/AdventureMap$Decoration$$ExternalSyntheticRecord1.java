package com.ralvonex.companero;

public final class AdventureMap$Decoration$$ExternalSyntheticRecord1 {
 /**
  * The output looks like Name[y=1.0, draw=…]. Names are split on ';', and an empty fieldNames
  * gives Name[].
  */
 public static String describeRecord(Object[] values, Class cls, String fieldNames) {
  String[] names;
  int length = !fieldNames.isEmpty() ? fieldNames.split(";").length : 0;
  if (fieldNames.length() == 0) {
   names = new String[length];
  } else {
   names = fieldNames.split(";");
  }
  StringBuilder sb = new StringBuilder();
  sb.append(cls.getSimpleName()).append("[");
  for (int i = 0; i < length; i++) {
   sb.append(names[i]).append("=").append(values[i]);
   if (i != length - 1) {
    sb.append(", ");
   }
  }
  return sb.append("]").toString();
 }
}
