/*
 * Mutable name/value pair for one SMIL param element, built by SmilParser and later looked up by
 * name.
 */
package com.solvodor.duview.player.lock;

public class SmilParam {
   private String name;
   private String value;

   public void setName(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }
}
