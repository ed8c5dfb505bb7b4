/*
 * Finds and loads classes at runtime. getClassName collects the names of dex classes whose full
 * name matches a package plus a regex, either by opening the base and split APKs directly or by
 * reading dex files out of the context class loader through reflection (findAllDexFiles, which
 * walks private fields with findField). loadClass wraps Class.forName with the thread's context
 * class loader. The scanning methods catch their exceptions and return whatever they gathered,
 * possibly an empty list.
 */
package com.misarel.tsumtsum.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import dalvik.system.DexFile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public final class ClassUtil {


    public static ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }


    /**
     * @param className  公共类名
     * @param initialize 是否初始化
     * @return 类
     */
    public static Class<?> loadClass(String className, boolean initialize) {
        Class<?> cls;
        try {
            // A missing class is logged and rethrown unchecked, so callers never see
            // ClassNotFoundException.
            cls = Class.forName(className, initialize, getClassLoader());
        } catch (ClassNotFoundException e) {
            System.err.println("load class failure");
            throw new RuntimeException(e);
        }

        return cls;
    }

    /**
     * @param className 公共类名
     * @return 类
     */
    public static Class<?> loadClass(String className) {
        // Defaults to initializing the class, which runs its static initializers.
        return loadClass(className, true);
    }






    /**
     * 获取ClassLoader中的所有DexFile
     *
     * @param loader ClassLoader
     * @return dexFiles
     */
    public static ArrayList<DexFile> findAllDexFiles(ClassLoader loader) {
        ArrayList<DexFile> dexFiles = new ArrayList<DexFile>();

        try {
            // The chain read is pathList, then its dexElements array, then each element's dexFile
            // field.
            Field pathListField = findField(loader, "pathList");
            Object pathList = pathListField.get(loader);

            Field dexElementsField = findField(pathList,
                    "dexElements");
            Object[] dexElements = (Object[]) dexElementsField
                    .get(pathList);

            // The Field taken from the first element is reused for every element; an empty array
            // throws here and the catch returns an empty list.
            Field dexFileField = findField(dexElements[0],
                    "dexFile");

            for (Object dex : dexElements) {
                Object dexFile = dexFileField.get(dex);
                // Elements without a dex file are skipped.
                if (dexFile != null) {
                    dexFiles.add((DexFile) dexFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dexFiles;
    }

    /**
     * Walks up the superclass chain because the field may be declared in a parent class, and opens
     * private fields for reading.
     */
    private static Field findField(Object instance, String name)
            throws NoSuchFieldException {
        Class clazz = instance.getClass();

        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException ignored) {
                clazz = clazz.getSuperclass();
            }
        }

        // Reached only when no class up to Object declares the field.
        throw new NoSuchFieldException("Field " + name + " not found in "
                + instance.getClass());
    }

    /**
     * On API 21 and later, if split APKs exist, the base APK and each split path are opened
     * directly. Otherwise the context class loader's dex files are scanned.
     */
    public static List<String> getClassName(Context context, String packageName, String classNameRegex){
        List<String> classNameList = new ArrayList<>();
        try {
            String[] paths = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // splitSourceDirs is null when the app has no split APKs, which selects the class
                // loader scan below.
                paths = context.getApplicationInfo().splitSourceDirs;
            }
            ArrayList<DexFile> dexfiles = new ArrayList<>();
            if (paths == null || paths.length == 0) {
                dexfiles = findAllDexFiles(getClassLoader());
            } else {
                // The base APK holds the app's own classes, so it is opened along with the splits.
                List<String> apks = new ArrayList<>(Arrays.asList(paths));
                apks.add(0, context.getApplicationInfo().sourceDir);
                for (String path: apks) {
                    DexFile dexfile = null;
                    try {
                        // An APK that cannot be opened as a dex file is logged and skipped, so the
                        // scan continues with the rest.
                        dexfile = new DexFile(path);

                    } catch (Exception e) {
                        Log.e("classutil", "no dexfile for " + path);
                    }

                    if (dexfile != null) {
                        dexfiles.add(dexfile);
                    }
                }
            }

            for (DexFile dexfile: dexfiles) {
                Enumeration<String> entries = dexfile.entries();
                // The dots are regex wildcards: package "com.a" with regex "Foo.*" gives
                // "^com.a.Foo.*$", which matches "com.a.FooBar" but also any character in place of
                // each dot.
                String classNamePattern = "^" + packageName + "." + classNameRegex + "$";
                Log.i("classutil", "classNamePattern: "+classNamePattern);
                while (entries.hasMoreElements()) {
                    String className = entries.nextElement();
                    if (className.matches(classNamePattern)) {
                        Log.i("classutil", className);
                        classNameList.add(className);
                    }
                }
                // Dex files opened here are closed; the class loader's own stay open.
                if (paths != null && paths.length > 0) {
                    dexfile.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return classNameList;
    }

}
