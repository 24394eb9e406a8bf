/*
 * Flattens programs grouped by name into a single list for display: each group contributes a name
 * entry with no program, followed by its non-null programs. Entries can later be removed by
 * program content ID or by group name, and count is resynced to the list size after each removal.
 */
package com.solvodor.duview.ui.watchnow;

import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.Video;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProgramEntryList {
	private int count = 0;
	private ArrayList<ProgramEntry> entries = new ArrayList<ProgramEntry>();


	public int getCount() {
		return count;
	}

	/**
	 * Appends to any existing entries, in the map's key order. Example: key "A" with a page of
	 * three items, one of them null, adds the "A" name entry and two program entries, raising
	 * count by 3.
	 */
	public void loadChannels(Map<String, MvpPage<Video>> values) {
		Iterator<String> iterator = values.keySet().iterator();
		
		MvpPage<Video> page;
		ProgramEntry nameEntry;
		String name;
		
		while (iterator.hasNext()) {
			name = iterator.next();
			page = values.get(name);

			nameEntry = createNameEntry(name);
			entries.add(nameEntry);
			count++;
			
			addPrograms(entries, page, name);
		}
		
	}
	public ProgramEntry getEntry(int position) {
		if(entries.size() > 0){
			// Only an empty list gives null; a position outside a non-empty list throws from
			// ArrayList.get.
			return entries.get(position);
		}
		return null;
		
	}
	public void removeProgram(Video program){
		Iterator<ProgramEntry> iterator = entries.iterator();
		ProgramEntry entity;
		while(iterator.hasNext()){
			entity = iterator.next();
			// Removes every program entry with a matching content ID, under any name; name entries
			// are kept.
			if(entity.program != null && entity.program.getContentId().equals(program.getContentId())){
				iterator.remove();
			}
		}
		count = entries.size();
	}
	public void removeByName(String name){
		// remove the name entries (entries without a program) with the given name
		int size = entries.size();
		ProgramEntry entity;
		for(int i = 0; i < size; i++){
			entity = entries.get(i);
			if( entity.getProgram() == null ) {
				if(entity.getName().equals(name)){ // delete this child
					entries.remove(i);
					// Stepping back re-checks the entry that shifted into index i after the
					// removal.
					i--;
					size--;
				}
			}
		}
		count = entries.size();
	}
	private ProgramEntry createNameEntry(String name) {
	   return newEntry(name, (Video)null);
	}

	private ProgramEntry newEntry(String name, Video epgProgram) {
		ProgramEntry entry = new ProgramEntry();
		entry.setProgram(epgProgram);
		entry.setName(name);
		return entry;
	}

	private void addPrograms( List<ProgramEntry> entries, MvpPage<Video> page, String name) {
		Video program;
		for (int a = 0; a < page.getSize(); a++) {
			program = page.getItem(a);

			if(program != null) {
				count++;
				entries.add(newEntry(name, program));
			}
		}
	}
	public class ProgramEntry {

		protected Video program;
		protected String name;


		public Video getProgram() {
			return program;
		}

		public void setProgram(Video program) {
			this.program = program;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			// Two program entries match by content ID, and if either lacks a program their names
			// are compared instead. A Video matches by content ID and a String matches by name.
			boolean equal = false;

			ProgramEntry entry;
			if(o instanceof ProgramEntry){
			  entry = (ProgramEntry)o;
			  if(entry.getProgram() != null && getProgram() != null){
				equal = entry.getProgram().getContentId().equals(getProgram().getContentId());
			  	
			  }
			  else if(entry.getName().equals(getName())){
			  	equal = true;
			  }
			  
			} else if(o instanceof Video) {
			  Video program = (Video)o;
			  
			  equal = program.getContentId().equals(getProgram().getContentId());
			}
			else if(o instanceof String) {
				equal = o.equals(getName());

			}
			return equal;
		}

	}
}
