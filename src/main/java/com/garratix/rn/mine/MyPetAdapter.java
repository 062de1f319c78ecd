/*
 * Shows one image per pet in a horizontal list, taking the avatar URL from each PetsResp.PetData
 * that MyFragment parsed. Every row, whichever pet it shows, opens the same pet-editing page
 * through StartWebViewActivity, and Glide loads each avatar into the row's single ImageView.
 */
package com.garratix.rn.mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import base.StartWebViewActivity;

import com.bumptech.glide.Glide;
import com.garratix.rn.R;

import java.util.List;

public class MyPetAdapter extends RecyclerView.Adapter<MyPetAdapter.ViewHolder> {
    private Context context;
    /**
     * Kept as passed in; MyFragment builds a new adapter for each response rather than changing
     * this list.
     */
    private List<MyFragment.PetsResp.PetData> items;

    public MyPetAdapter(Context context, List<MyFragment.PetsResp.PetData> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_pet, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Set on every bind, so a recycled holder's old listener is simply replaced; the position
        // is not passed on, so all rows lead to the same page.
        holder.itemView.setOnClickListener(v -> {
            StartWebViewActivity.startAct(context, "https://ipc-app.example/zh/pixelbot/my/editPet", null);
        });
        MyFragment.PetsResp.PetData item = items.get(position);
        // Loading through the view's own context ties the request to that view, and Glide cancels
        // any earlier load into a recycled ImageView; if the load fails, the default pet avatar is
        // shown.
        Glide.with(holder.imageView.getContext())
                .load(item.avatar)
                .error(R.drawable.default_pet_avatar)
                .into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            // Looked up once per inflated row, so later binds reuse the reference without
            // searching the layout again.
            imageView = view.findViewById(R.id.imageView);
        }
    }
}
