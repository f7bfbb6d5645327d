package com.melvirex.app;

import fileprovider.SharedFileProvider;

/**
 * MelvirexUpdateFileProvider.
 * 
 * <p>
 * Пустой класс-наследник {@link SharedFileProvider} для раздачи APK-файлов
 * обновлений. Поведение полностью наследуется, никакой дополнительной логики
 * класс не добавляет.
 * </p>
 */
public final class MelvirexUpdateFileProvider extends SharedFileProvider {}
