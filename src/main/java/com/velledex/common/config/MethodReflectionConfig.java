/*
 * Describes a method to look up by reflection, as a name plus fully qualified argument type names.
 * validate() requires a non-empty name and checks that each type name loads with Class.forName.
 * getMethodArgumentClasses() then turns the stored names into Class objects in order.
 */
package com.velledex.common.config;

import java.util.ArrayList;

public class MethodReflectionConfig implements MoboConfigBase {
   private static final long serialVersionUID = -5248394465184232683L;
   private String methodName;
   private String[] methodArgumentTypes;

   public MethodReflectionConfig(String name, String[] argTypes) {
      this.methodName = name;
      this.methodArgumentTypes = argTypes;
   }

   /**
    * Loads each stored type name in order. A name that cannot be loaded is dropped without error,
    * so the result can be shorter than getMethodArgumentTypes(); validate() rejects such names
    * beforehand.
    */
   public Class<?>[] getMethodArgumentClasses() {
      ArrayList<Class<?>> argumentClasses = new ArrayList<>();
      String[] argumentTypes = this.methodArgumentTypes;
      // No argument types set means a method without arguments, as validate() allows null.
      int count = argumentTypes == null ? 0 : argumentTypes.length;

      for(int i = 0; i < count; ++i) {
         String methodArgumentType = argumentTypes[i];

         try {
            Class<?> argumentClass = Class.forName(methodArgumentType);
            argumentClasses.add(argumentClass);
         } catch (ClassNotFoundException e) {
         }
      }

      return argumentClasses.toArray(new Class[0]);
   }

   public String[] getMethodArgumentTypes() {
      return this.methodArgumentTypes;
   }

   public String getMethodName() {
      return this.methodName;
   }

   public void setMethodArgumentTypes(String[] methodArgumentTypes) {
      this.methodArgumentTypes = methodArgumentTypes;
   }

   public void setMethodName(String name) {
      this.methodName = name;
   }

   @Override
   public void validate() throws IllegalArgumentException {
      if(this.methodName == null || this.methodName.isEmpty()) {
         throw new IllegalArgumentException("No method name specified");
      }

      // A null array passes, which matches the no-argument case in getMethodArgumentClasses().
      // Each name that is present must load, or the call fails with that name in the message.
      if(this.methodArgumentTypes != null) {
         for (String argType : this.methodArgumentTypes) {
            try {
               Class.forName(argType);
            } catch (ClassNotFoundException e) {
               throw new IllegalArgumentException("Invalid argument type: " + argType);
            }
         }
      }

   }
}
