/*
 * Keeps an in-memory list of saved accounts and the id of the selected one. put replaces any entry
 * with the same id or the same non-empty email (ignoring case), appends the new entry and selects
 * it. remove and expireActive keep that selection in step.
 */
package ru.fenrerix.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AccountBook {
    private final List<Account> accounts=new ArrayList<>();
    private String selected="";

    /**
     * Returns a read-only copy, so later put or remove calls never change a list a caller already
     * holds.
     */
    List<Account> all(){return Collections.unmodifiableList(new ArrayList<>(accounts));}
    Account active(){
        // Null when nothing is selected or the selected id was removed; an empty selection never
        // matches because the constructor rejects empty ids.
        for(Account account:accounts) if(account.id.equals(selected)) return account;
        return null;
    }
    void put(Account account){
        // An old entry with a different id but the same email in other letter case is dropped too;
        // an empty email never matches by email.
        accounts.removeIf(item->item.id.equals(account.id)||(!account.email.isEmpty()&&item.email.equalsIgnoreCase(account.email)));
        accounts.add(account);
        selected=account.id;
    }
    void select(String id){
        if(id.isEmpty()){selected="";return;}
        for(Account account:accounts) if(account.id.equals(id)){selected=id;return;}
        // An unknown id leaves the current selection unchanged.
        throw new IllegalArgumentException("Аккаунт не найден");
    }
    void remove(String id){
        accounts.removeIf(item->item.id.equals(id));
        if(selected.equals(id))selected="";
    }
    void expireActive(){
        Account active=active();
        // Going through put keeps the account selected with an empty token, but moves it to the
        // end of the list.
        if(active!=null)put(new Account(active.id,active.email,active.name,""));
    }

    static final class Account {
        final String id;
        final String email;
        final String name;
        final String token;

        Account(String id,String email,String name,String token){
            if(id==null||id.isEmpty())throw new IllegalArgumentException("Account id required");
            this.id=id;
            this.email=email==null?"":email;
            this.name=name==null?"":name;
            this.token=token==null?"":token;
        }
        String title(){
            // Falls back from name to email to a fixed label.
            return name.isEmpty()?(email.isEmpty()?"Сохранённый аккаунт":email):name;
        }
    }
}
