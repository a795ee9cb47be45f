package com.zallador.talsec.security;

import java.util.List;

public interface ListProvider {
    List<String> getNames();

    List<List<String>> getNestedLists();

    List<String> getTags();

    List<String> getItems();
}
